/*
 * Shows a three-page onboarding guide in a modal dialog whose pages sit in a horizontal pager,
 * with a row of dots that marks the current page. The first two pages move forward through
 * scrollToNextPage, which runs the pager animation on the dialog's coroutine scope. The last page
 * hands control back through the caller's dismiss callback. Each page is a scrollable column built
 * from OnboardingItem icon rows, animated GifImage pictures or ModeItemView blocks, whose icons
 * are looked up by name at render time. Image size and side padding switch between two presets
 * once the screen is wider than 500 dp.
 */
package com.solmerix.mapgame.ui.screens

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import coil.ComponentRegistry
import coil.ImageLoader
import coil.compose.rememberAsyncImagePainter
import coil.decode.ImageDecoderDecoder
import coil.request.ImageRequest
import coil.size.Size

import com.solmerix.mapgame.R
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.ui.widgets.GameButton
import com.solmerix.mapgame.utils.getDateNumberForCalendarIcon
import com.solmerix.mapgame.utils.getDrawableModeIcon

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller owns visibility: both the last page's button and the dialog's own dismiss events
 * invoke onDismissRequest, and the dialog stays up until the caller stops composing it.
 */
@Composable
fun OnboardingDialog(onDismissRequest: () -> Unit) {
    // The page count of 3 must match the indices 0 to 2 handled in the when below, and it also
    // sets how many indicator dots are drawn.
    val pagerState = rememberPagerState(pageCount = { 3 })
    // This scope is tied to the dialog's composition, so a page animation launched from a button
    // is cancelled if the dialog leaves the screen.
    val coroutineScope = rememberCoroutineScope()

    // Taps outside the card are ignored so the guide can't be closed by accident, while the back
    // button still calls onDismissRequest by default.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(dismissOnClickOutside = false)
    ) {
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            HorizontalPager(
                state = pagerState,
            ) { page ->
                when (page) {
                    // Pages 0 and 1 only animate forward, and page 2 ends the guide, so the pager
                    // is never asked to go past its last page.
                    0 -> OnboardingPage1 { scrollToNextPage(coroutineScope, pagerState) }
                    1 -> OnboardingPage2 { scrollToNextPage(coroutineScope, pagerState) }
                    2 -> OnboardingPage3 { onDismissRequest() }
                }
            }
            // Page Indicator Dots
            Row(
                Modifier
                    .wrapContentHeight()
                    .fillMaxWidth()
                    .align(Alignment.End)
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top

            ) {
                // The dot for the current page is drawn light grey and all others dark grey, so
                // the highlight follows currentPage as it changes.
                repeat(pagerState.pageCount) {
                    val color =
                        if (pagerState.currentPage == it) Color.LightGray else Color.DarkGray
                    // The order of modifiers matters here. The 4 dp padding comes before the clip,
                    // so it stays outside the circle, and each dot takes 24 dp of row width around
                    // a 16 dp circle.
                    Box(
                        modifier = Modifier
                            .padding(4.dp)
                            .clip(CircleShape)
                            .background(color)
                            .size(16.dp)
                    )
                }
            }
        }
    }
}

/**
 * animateScrollToPage is a suspend function, so it is launched on the given scope instead of being
 * called from the click handler.
 */
private fun scrollToNextPage(coroutineScope: CoroutineScope, pagerState: PagerState) {
    coroutineScope.launch {
        pagerState.animateScrollToPage(pagerState.currentPage + 1)
    }
}

@Composable
fun OnboardingPage1(onScrollToNext: () -> Unit) {
    // For example, a 600 dp wide screen gives a 350 dp wide image that is about 532.7 dp tall (350
    // × 1.522). A 400 dp screen gives 200 dp by about 304.4 dp.
    val imageWidth: Dp = if (LocalConfiguration.current.screenWidthDp > 500) 350.dp else 200.dp
    val imageHeight: Dp = imageWidth * 1.522f
    // On wide screens the larger side padding narrows the text column so lines don't stretch
    // across the whole dialog.
    val sidePadding = if (LocalConfiguration.current.screenWidthDp > 500) 96.dp else 16.dp

    // Height is capped at 80% of the space the dialog allows, and verticalScroll lets content
    // taller than that scroll inside the cap.
    Column(
        modifier = Modifier
            .fillMaxHeight(0.8f)
            .padding(horizontal = sidePadding)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "HOW TO PLAY",
            modifier = Modifier.padding(vertical = 24.dp),
            style = MaterialTheme.typography.titleLarge.copy(
                color = MaterialTheme.colorScheme.primary,
                fontFamily = tvcdFont
            )
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            OnboardingItem(R.drawable.move, "Zoom in and move the map around.")
            OnboardingItem(R.drawable.pointer_up, "Tap on a country to make a guess.")
        }
        // GifImage applies its fixed size after this chain, so the 500 dp cap only matters if a
        // width above 500 dp is passed in. The two presets above, 200 and 350, stay under it.
        GifImage(
            modifier = Modifier.padding(vertical = 24.dp).widthIn(max = 500.dp),
            drawable = R.drawable.onboarding_01,
            width = imageWidth,
            height = imageHeight
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            OnboardingItem(R.drawable.star, "You get 10 hints and 10 lives.")
            OnboardingItem(
                R.drawable.heart_white,
                "Every wrong guess costs you a life."
            )
            OnboardingItem(R.drawable.info_white,"Only countries with names on the map can be the mystery country; smaller ones are excluded.")
        }
        GameButton(
            modifier = Modifier.padding(vertical = 24.dp),
            text = "NEXT",
            onClick = onScrollToNext
        )
    }
}

@Composable
fun OnboardingPage2(onScrollToNext: () -> Unit) {
    // The same sizing rule as the first page, so both animated images come out the same size on a
    // given screen.
    val imageWidth: Dp = if (LocalConfiguration.current.screenWidthDp > 500) 350.dp else 200.dp
    val imageHeight: Dp = imageWidth * 1.522f
    val sidePadding = if (LocalConfiguration.current.screenWidthDp > 500) 96.dp else 16.dp

    Column(
        modifier = Modifier
            .fillMaxHeight(0.8f)
            .padding(horizontal = sidePadding)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "POINTS AND STATS",
            modifier = Modifier.padding(vertical = 24.dp),
            style = MaterialTheme.typography.titleLarge.copy(
                color = MaterialTheme.colorScheme.primary,
                fontFamily = tvcdFont
            )
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            OnboardingItem(R.drawable.points, "You get points depending on:")
            // The bullet lines are plain Text with a 30 dp start inset, so they read as sub-points
            // under the icon row above them.
            Text("- If you found the hidden country.", modifier = Modifier.padding(start = 30.dp))
            Text("- How many hints you used.", modifier = Modifier.padding(start = 30.dp))
            Text("- How fast you were.", modifier = Modifier.padding(start = 30.dp))
            Text("- The accuracy of your guesses.", modifier = Modifier.padding(start = 30.dp))
        }
        GifImage(
            modifier = Modifier.padding(vertical = 24.dp).widthIn(max = 500.dp),
            drawable = R.drawable.onboarding_02,
            width = imageWidth,
            height = imageHeight
        )
        OnboardingItem(R.drawable.graph_white, "Check your stats in the Stats screen.")
        GameButton(
            modifier = Modifier.padding(vertical = 24.dp),
            text = "NEXT",
            onClick = onScrollToNext
        )
    }
}

@Composable
fun OnboardingPage3(onFinished: () -> Unit) {

    // This page has no image, so it uses a fixed 16 dp padding on every screen width.
    Column(
        modifier = Modifier
            .fillMaxHeight(0.8f)
            .padding(horizontal = 16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "GAME MODES",
            modifier = Modifier.padding(vertical = 24.dp),
            style = MaterialTheme.typography.titleLarge.copy(
                color = MaterialTheme.colorScheme.primary,
                fontFamily = tvcdFont
            )
        )

        // The calendar icon's name comes from getDateNumberForCalendarIcon, so it is chosen at
        // runtime. The other two modes pass fixed names.
        ModeItemView(
            icon = getDateNumberForCalendarIcon(),
            title = "Today's Game",
            lines = listOf(
                "Every day, the same quiz for everyone.",
                "Share your score and compete with friends!"
            )
        )

        // Icon names are strings, not resource ids. ModeItemView turns them into drawables through
        // getDrawableModeIcon, so a name with no matching drawable only fails when this page is
        // drawn.
        ModeItemView(
            icon = "practice_icon",
            title = "Practice",
            lines = listOf(
                "Play as many games as you want.",
                "Improve your skills and stats!"
            )
        )

        ModeItemView(
            icon = "ranked_icon",
            title = "Ranked",
            lines = listOf(
                "Play 3 random consecutive games to get your ranked score.",
                "Compete in the global leaderboard!"
            )
        )
        GameButton(
            modifier = Modifier.padding(vertical = 24.dp),
            text = "LET'S GO!",
            onClick = onFinished
        )
    }
}

/**
 * Draws one game mode as a centred row with the icon and bold title, followed by each description
 * line.
 */
@Composable
private fun ModeItemView(icon: String, title: String, lines: List<String>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // painterResource needs a drawable resource id, so getDrawableModeIcon must map the
            // icon name to one using the current context. The 8 dp end padding sits inside the 48
            // dp size, leaving 40 dp for the picture.
            Image(
                painter = painterResource(
                    getDrawableModeIcon(
                        LocalContext.current,
                        icon
                    )
                ),
                contentDescription = null,
                modifier = Modifier
                    .size(48.dp)
                    .padding(end = 8.dp),
            )
            Text(
                title,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Each line becomes its own centred Text, so lines break separately rather than flowing
        // together as one paragraph.
        lines.forEach { line ->
            Text(line, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Draws a 24 dp icon next to a label. Top alignment keeps the icon level with the first line when
 * the label wraps, as the long hint on the first page does.
 */
@Composable
fun OnboardingItem(icon: Int, text: String) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Material3 Icon tints the drawable with the current content colour, so the drawable's own
        // colours are replaced. The end padding leaves a 16 dp glyph inside the 24 dp box.
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier
                .size(24.dp)
                .padding(end = 8.dp),
        )
        Text(text = text)
    }
}

/**
 * Plays an animated drawable at a fixed display size, loading it through Coil's async painter
 * instead of painterResource.
 */
@Composable
fun GifImage(
    modifier: Modifier = Modifier,
    @DrawableRes drawable: Int,
    width: Dp,
    height: Dp
) {
    // The loader is given ImageDecoderDecoder so that animated drawables are decoded with their
    // frames and played, rather than shown as a single still.
    val imageLoader = ImageLoader.Builder(LocalContext.current)
        .components {
            add(ImageDecoderDecoder.Factory())
        }
        .build()

    // The caller's modifier comes first and size(width, height) last, so any padding passed in is
    // applied outside the fixed image box.
    Image(
        painter = rememberAsyncImagePainter(
            model = ImageRequest.Builder(LocalContext.current).data(drawable).apply {
                // Size.ORIGINAL decodes the drawable at its own size instead of the layout size.
                // On-screen scaling is left to the size modifier below.
                size(Size.ORIGINAL)
            }.build(), imageLoader = imageLoader
        ),
        contentDescription = null,
        modifier = modifier.size(width, height)
    )
}
