/*
 * Shows a fixed, scrollable list of release notes, newest first, built only from hard-coded
 * strings. WhatsNewScreen takes no parameters and reads no app state; the only state it holds is
 * the scroll position remembered at its top. One outer Column stacks a block per release: a
 * version header in the theme's primary colour and headlineSmall, a 16dp Spacer, body Text lines
 * separated by 8dp Spacers, and a closing 16dp Spacer. A few blocks nest their own Column with
 * spacedBy instead of Spacers, and one adds an icon row and second-level titles.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmerix.mapgame.R

/**
 * Emits its UI into whatever layout calls it and returns nothing. The root uses fillMaxSize and
 * verticalScroll, so the caller must give it a bounded height. If it is placed inside another
 * vertical scroll, Compose throws at measure time because of the infinite height constraint.
 */
@Composable
fun WhatsNewScreen() {
    // rememberScrollState keeps the offset across recompositions, and because it is saveable it
    // also survives configuration changes such as rotation. The position resets once the screen
    // leaves composition. A caller cannot reset or observe the scroll, because the state is
    // created here and not passed in.
    val scrollState = rememberScrollState()
    // Modifier order matters here. verticalScroll comes before padding, so the 16dp inset belongs
    // to the scrolled content and moves with it, giving a margin above the first header and below
    // the last line rather than a fixed frame. Every entry is composed and measured at once,
    // unlike a lazy list, so the cost grows with each block added. Under verticalScroll the
    // children get unbounded height, so none of them may use fillMaxHeight or weight.
    // Arrangement.Top only has an effect when the content is shorter than the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The newest release comes first because the Column lays out children in source order. A
        // new block must go directly after the Column opens, before this header. The label is a
        // single literal that nothing here parses or compares, so the order depends only on where
        // each block sits in the code. Colour and style come from the nearest MaterialTheme, so
        // they follow the app theme, including dark mode.
        Text(
            text = "3.4.0 - 28 July 2026",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        // The 16dp gap under a header is twice the 8dp used between items, which visually ties the
        // items to their header. Each block also ends with a 16dp Spacer, so the last item of one
        // release sits 16dp above the next version header.
        Spacer(modifier = Modifier.height(16.dp))
        // Body lines use the default Text style and colour, so they fall back to the theme's
        // content colour. No maxLines is set, so long entries like this one wrap over as many
        // lines as the width needs. The leading hyphen is part of the string; there is no bullet
        // component.
        Text("- Important! Updated the regions for each country in the world, to match the regions used in the UN's Geoscheme (UNSD M49 coding classification). Most countries have not changed, but you can check the CountryDex tab to see the new classification.")
        // 8dp separates sibling items inside one block and goes only between items, never after
        // the last one. A block with a single item, like the next one, has no 8dp Spacer at all.
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Fixed the symbol of the Belarussian currency.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Added star and equal horizontal stripes as flag symbols for Israel.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Practice quizzes database has been updated!")
        // This closing Spacer ends the block. Headers carry no top padding of their own, so
        // without it the next version header would sit directly under this item.
        Spacer(modifier = Modifier.height(16.dp))

        // The same header recipe is repeated literally for each release rather than drawn from a
        // list, so any change to the header look has to be made to every copy to stay consistent.
        Text(
            text = "3.3.12 - 27 July 2026",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // A single-item block: header, 16dp, the item, then 16dp, with no 8dp Spacers.
        Text("- Small bug fixes.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "3.3.11 - 5 June 2026",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // The emoji in strings like this one are plain characters. Their look and width depend on
        // the fonts the device provides, which can shift where a line wraps.
        Text("- Added stars ⭐ as a flag symbol for Equatorial Guinea.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Added Palestine as a MENA country.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Fixed an issue with the population hint.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Practice quizzes database has been updated!")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "3.3.10 - 22 April 2026",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Fixed a bug where selecting to not get the daily notification would not be remembered.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "3.3.9 - 27 March 2026",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Fixed an issue with Spain and France's borders on the map.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "3.3.8 - 26 March 2026",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Fixed an issue where Andorra was not clickable on the map.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "3.3.7 - 25 March 2026",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- You can now see the filtered countries in CountryDex displayed on a world map.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "3.3.6 - 17 March 2026",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Updated Bulgaria's currency to Euro.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Removed Arabic as an official language of Israel.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Practice quizzes database has been updated!")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "3.3.5 - 21 January 2026",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Added Bulgaria to Eurozone countries.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Added Ciudad de la Paz as the capital of Paraguay.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Added star ⭐ as a flag symbol for Paraguay.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Practice quizzes database has been updated!")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "3.3.4 - 6 November 2025",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Added Timor-Leste to ASEAN countries.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Added isosceles triangle ▲ as a flag symbol for Palestine.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Added stars ⭐ as a flag symbol for Slovenia.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "3.3.3 - 6 October 2025",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Fixed Vietnam's population.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Added the sun ☀️as a flag symbol for Mongolia.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "3.3.1 - 15 September 2025",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // The game number in this text is display-only; nothing in this composable links to the
        // game it names. The whole note is one Text, so it wraps as a single paragraph.
        Text("- There was an issue with daily game #743, where Russia was not selectable as an answer. If you played that game and didn't get it right because of this, it will not count towards your streak. Sorry about that! ")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "3.3.0 - 10 July 2025",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Added the ability to change your nickname. You can find it in the Leaderboard screen, at the top right corner.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "3.2.0 - 2 June 2025",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Added an optional daily reminder to keep your streak alive!")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- You can now enable/disable notifications in Settings.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "3.1.1 - 22 May 2025",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Removed Russian as official language of Turkmenistan and Uzbekistan.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Practice quizzes database has been updated!")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "3.1.0 - 10 May 2025",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // One feature is described across three separate Texts with 8dp between them, rather than
        // one wrapped paragraph. Each sentence therefore starts on its own line with its own
        // hyphen.
        Text("- Added the ability to export your daily stats using a QR code or by entering a code.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- You can now scan the QR code from another device to import your stats.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- This is useful if you want to transfer your stats to/from a new device. This also works for iOS devices and the web version.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "3.0.3 - 29 April 2025",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Fixed an issue with streak calculation.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "3.0.2 - 28 April 2025",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Your daily game's streak is now displayed in the Play screen, to keep you motivated!")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- You can now export your daily stats for troubleshooting. ")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- If you find any issues with your streak tracking, go to Stats > Export, and send the results to me.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "3.0.1 - 20 April 2025",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // These three Texts form one explanation split into consecutive items and are meant to be
        // read in sequence, so keep their order when editing.
        Text("- There was an issue with the #597 daily game (19/04/2025) not being playable.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- If you go to Today's Game, you can now play it to keep your streak alive.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Then, you will be able to continue with the daily game as usual.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "3.0.0 - 20 April 2025",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Unlike most blocks, this one nests a Column whose spacedBy(8.dp) inserts the gaps
        // itself, so no Spacers sit between its children. spacedBy adds space only between
        // children, never before the first or after the last, which is why the outer 16dp Spacers
        // are still needed. With the Row and six Texts there are seven children and six gaps, 6 ×
        // 8 = 48dp of spacing. fillMaxWidth spans the padded width, and Alignment.Start keeps each
        // child at the left edge.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Twists header
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The Row places the icon and the title 8dp apart and centres them vertically, so
                // the 20dp icon lines up with the middle of the headline line. contentDescription
                // = null marks the image as decorative, so accessibility services skip it and read
                // only the title. R.drawable.potion is resolved through the generated R class, so
                // removing that drawable breaks the build.
                Image(
                    painter = painterResource(R.drawable.potion),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
                // This title sets no colour, so it takes the default content colour rather than
                // primary. Bold weight on top of headlineSmall sets it apart from the version
                // headers.
                Text(
                    text = "TWISTS ARE HERE!",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
            }

            // Twist points
            Text("· Twists are special modifiers that add an extra layer of challenge and fun to the game.")
            // The counts in these strings, such as the number of games and the score figure, are
            // text only. This composable reads no game settings, so they do not follow any change
            // to the rules. Lines in this block start with a middle dot instead of the hyphen used
            // elsewhere.
            Text("· Play 3 Ranked games to start unlocking them.")
            Text("· To unlock a twist, you must meet specific criteria.")
            Text("· Playing games with Twists will give you bonus points, allowing for scores higher than 100,000!")
            Text("· Check out the Tutorial screen to learn more.")
            Text("· Timor Leste is now correctly listed as a country in Asia, not Oceania.")
        }
        // spacedBy leaves no gap after the nested Column's last child, so this Spacer alone
        // separates the block from the next version header.
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "2.6.1 - 5 March 2025",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Fixed an issue where you wouldn't be able to play offline in Practice or Ranked mode, after trying to load Today's Game.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "2.6.0 - 27 February 2025",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // A long comma-separated list kept in one Text. It wraps at word boundaries as a single
        // paragraph instead of splitting into one line per entry.
        Text("- Added sun ☀️ as a flag symbol for Argentina, Kazakhstan, Kyrgyzstan, Malawi, Namibia, Nepal, North Macedonia, Philippines, Rwanda, Taiwan, Uruguay.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "2.5.0 - 14 February 2025",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- In the Leaderboard screen, you can now tap on a score to see a detailed view of the games played.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- The flag color hints now also display the color in a square box.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "2.4.0 - 9 February 2025",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Adjusted the scoring algorithm to better reward correct guesses.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "2.3.0 - 29 January 2025",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // This line acts as a subheading but uses the plain body style. It looks like the items
        // below it except that it has no leading hyphen.
        Text("New Feature: CountryDex!")
        Spacer(modifier = Modifier.height(8.dp))
        // These three lines have no Spacers between them, so they sit flush at the Text's own line
        // height, tighter than the 8dp used for items elsewhere. That groups them as one list
        // under the line above.
        Text("- Explore MapGame's rich country database")
        Text("- Discover flags, currencies, regions, and more")
        Text("- Enhance your knowledge for better guessing")
        Spacer(modifier = Modifier.height(8.dp))
        // The 8dp Spacer before this closing sentence mirrors the one before the list, so the list
        // is framed evenly above and below.
        Text("Access CountryDex from the main menu to start exploring!")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "2.2.3 - 24 January 2025",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Fixing crash issues.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "2.2.2 - 24 January 2025",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Each change here is a separate Text with an 8dp Spacer between neighbours. Adding an
        // item means adding both a Text and a Spacer, keeping the 8dp between items and leaving
        // the final 16dp as the block's closer.
        Text("- Added Egypt, Ethiopia, Iran, United Arab Emirates, Indonesia to BRICS.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Added Bulgaria and Romania to Schengen Area.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Added Sweden to NATO.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Removed Guarani from languages of Argentina")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Removed French from official languages of Mali and added Bambara, Bobo, Bozo, Dogon, Fula, Hassaniya, Kassonke, Maninke, Minyanka, Senufo, Songhay, Soninke, and Tamasheq")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Practice quizzes updated.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "2.2.1 - 15 January 2025",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- After completing a Ranked Game, you can now create a beautiful scroll with your results and share it with friends.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Added star as a flag symbol for Moldova.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Removed Angola from OPEC countries.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "2.1.1 - 28 December 2024",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Fixed crash issues.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "2.1.0 - 22 December 2024",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Fixed an issue with the ranked game selection.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "2.0.1-5 - 20 December 2024",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- You can now see your leaderboard rank even if outside of top 100.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Bug fixes and improvements.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "2.0.0 - 16 December 2024",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // A second-level title inside one release. titleMedium is smaller than the version
        // header's headlineSmall, while the shared primary colour links the two. Only an 8dp
        // Spacer follows, half the gap under a version header, so the list below reads as
        // belonging to this title.
        Text(
            text = "🏆 NEW GAME MODE: Ranked Mode!",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // A nested Column with spacedBy(8.dp) and no modifier, so it is only as wide as its widest
        // line. Long lines still wrap to the available width and the parent aligns the column to
        // Start, so it looks like a full-width column. Seven Texts give six 8dp gaps, 48dp in all.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("- Challenge yourself in a series of 3 consecutive games.")
            Text("- Compete on the global leaderboard.")
            Text("- Earn your place among the best players worldwide.")
            Text("- Track your personal best scores.")
            Text("- Custom nicknames for leaderboard.")
            Text("- Daily and all-time rankings.")
            Text("- Offline play support - scores sync when you're back online.")
        }
        // spacedBy adds nothing after the last child, so this Spacer provides the gap before the
        // next title.
        Spacer(modifier = Modifier.height(16.dp))

        // The second subheading in the same release, styled like the first. The two lists under
        // one version header are separated by the 16dp Spacer above, not by a new version header.
        Text(
            text = "Other improvements:",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Same spacedBy layout as the list above: seven items, so six gaps of 8dp.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("- Improved the quality and ordering of hints")
            Text("- OECD as organization for Costa Rica.")
            Text("- Added French Guiana flag colors.")
            Text("- Hints are always displayed in one line now.")
            Text("- Layout improvements, especially on iPad and iPhone SE devices.")
            Text("- Removed English as a language from Malaysia.")
            Text("- Belgium capital (Brussels) is now correctly labeled as the largest city.")
        }
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.7.1 - 11 October 2024",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Fixed an issue with the results dialog.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.7.0 - 26 September 2024",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- After the game ends, you can now tap on the country's name in the results and guesses screens to explore detailed information about it, including its population, capital, borders, and more.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Practice quizzes database updated.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.6.0 - 15 September 2024",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- New way to make guesses! You can now optionally use a country picker at the bottom of the screen to make your guesses. Turn it on/off in Settings.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("-  If you get a negative score, due to time elapsed, you will now have it normalized to zero points.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Added coat of arms 🛡️ to flag symbols of Peru.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Fixed hints for Ecuador: Guayaquil is its largest city and not it's capital (Quito).")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Practice quizzes database updated.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.5.6 - 3 September 2024",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Added cross to flag symbols of Australia.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Added dragon 🐉 as a possible flag symbol. Only included for Bhutan's flag.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Fixed an issue with calculating the position of United States versus other countries.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.5.5 - 19 August 2024",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Fixed star being listed as flag symbol of Palestine.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Fixed crescent moon being listed as flag symbol of Kosovo.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Practice quizzes database has been updated!")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.5.4 - 5 August 2024",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Added vibration feedback when making a guess or starting a game.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Fixed an issue where Palestine was not selectable.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Practice quizzes database has been updated!")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.5.3 - 2 August 2024",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Russia is now considered as both in Europe and Asia continents.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- The continent hint is now more specific for North and South America.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Added the cross to Slovakia's flag symbols.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.5.2 - 16 July 2024",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Fixed Switzerland's official languages.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Fixed an issue with Bahrain not being selectable.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Practice quizzes database has been updated!")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.5.1 - 27 June 2024",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Added yellow to Egypt flag colors.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Added white to Belize flag colors.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Added isosceles triangle to Bosnia & Herzegovina's flag symbols.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Practice quizzes database has been updated!")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.5.0 - 26 May 2024",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Fixed an issue with the map getting stuck zoomed in when ending the game.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Fixed an issue with the game abruptly ending sometimes.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Added a quick onboarding screen for new users.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Practice quizzes database has been updated!")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.4.0 - 28 April 2024",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Fixed an issue with some countries being unclickable.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Practice quizzes database has been updated!")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Various UI improvements.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.3.2 - 14 March 2024",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Fixed an issue with the import from website feature not working sometimes.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.3.1 - 13 March 2024",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Small bug fixes.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.3.0 - 13 March 2024",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // The '>' path and the emoji in this item are literal characters. The Text has no
        // clickable modifier, so the screen names it mentions are not links and tapping them does
        // nothing.
        Text("- In Stats > Game History, you can now view your game history on a 📅 Calendar view. Tap on a date to check your results for that day's quiz.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- In Stats, you can now also check and share your Practice mode stats.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Fixed an issue with the borders of Russia, Ukraine, and Belarus.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Practice quizzes database has been updated!")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Various UI improvements.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.2.6 - 5 February 2024",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Practice quizzes database has been updated!")
        Spacer(modifier = Modifier.height(16.dp))

        // Header labels are free text, and their format varies between blocks; nothing here parses
        // them, so such differences only affect how they read.
        Text(
            text = "1.2.5 - 7 Jan 2024",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Fixed an issue with displaying elapsed time in results.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.2.4 - 21 Dec 2023",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Fixed flag colors of India.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Practice quizzes database has been updated!")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.2.3 - 13 Nov 2023",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- You can now check out unused hints after the game ends.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Fixed an issue with Portugal's flag colors and Belgium's capital.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- More performance optimizations.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.2.2 - 10 Nov 2023",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Performance optimizations. Clicking on countries should be faster now.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.2.1 - 8 Nov 2023",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Reduced the number of ads shown.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- UI improvements.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.2.0 - 7 Nov 2023",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- The game has been enhanced to keep a record of practice games you have already played, ensuring that you won't be shown those games again.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Game database has been updated!")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Fixed crash issues.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.1.1 - 6 Nov 2023",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Fixed crash issues.")
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "1.1.0 - 4 Nov 2023",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("- Fixed crash when device is offline.")
        Spacer(modifier = Modifier.height(8.dp))
        Text("- Fixed various crashes while playing the game.")
        Spacer(modifier = Modifier.height(16.dp))

        // The oldest release is placed last, at the bottom of the scroll range.
        Text(
            text = "1.0.0 - 1 Nov 2023",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // The final item has no trailing Spacer. When scrolled to the end, the bottom of the outer
        // 16dp padding, which scrolls with the content, keeps it off the screen edge.
        Text("- Initial release.")
    }
}
