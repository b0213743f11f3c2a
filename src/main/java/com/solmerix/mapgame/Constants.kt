/*
 * Collects app-wide top-level values: scoring numbers, date patterns, colors, map canvas sizes, a
 * confetti effect, country names that cannot be selected, and pools of display text keyed by
 * screen route or by performance tier. All members sit in one file class. The const vals are
 * copied into callers at compile time, while the other vals and the single var get their values
 * once, when that class first loads. The tier maps share keys from "excellent" down to "average",
 * but only rankedMessages also has "needsImprovement", so looking up that key in the other tier
 * maps yields null.
 */
package com.solmerix.mapgame

import androidx.compose.ui.graphics.Color
import com.solmerix.mapgame.utils.roundToTwoDecimals
import java.util.concurrent.TimeUnit
import nl.dionsegijn.konfetti.core.Party
import nl.dionsegijn.konfetti.core.Position
import nl.dionsegijn.konfetti.core.emitter.Emitter
import org.threeten.bp.LocalDate

const val maxDistForHintCheck = 50
/**
 * Pattern letters follow the standard formatter rules: dd is the two-digit day, MM the two-digit
 * month (lowercase mm would mean minutes) and yyyy the four-digit year, so day 5 of month 3 prints
 * as 05/03 followed by the full year.
 */
const val dateFormat = "dd/MM/yyyy"
/**
 * Same order as dateFormat, but yy keeps only the last two year digits, so the text is two
 * characters shorter and loses the century that dateFormat keeps.
 */
const val lbDateFormat = "dd/MM/yy"
const val revenueCatKey = "YOUR_REVENUECAT_API_KEY"
/**
 * The point constants are compile-time Ints, so they are inlined into callers, and arithmetic on
 * them stays in Int unless a caller widens it.
 */
const val unusedHintPoints = 1500
const val correctGuessPerHintPoints = 1500
const val secondsPassedPoints = 200
const val winPoints = 4000
const val quickPenaltyMultiplier = 150

val interstitialAdId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
/**
 * A getter rather than a stored value: each read queries the system property again and falls back
 * to the built-in default only when the property is absent, so setting the property at runtime
 * changes later reads.
 */
val functionsURL: String get() = System.getProperty("mapgame.functionsURL") ?: "https://functions.example"

val highlightColor = Color(0xFF47E18D)
val errorColor = Color(0xFFFF3860)
val notFoundColor = Color(0xFFF69B54)
val backgroundColor = Color(0xFF1F1B26)
val defaultColor = Color(0xFF999999)

/**
 * This is a threetenbp LocalDate, so it compares and does arithmetic only with org.threeten.bp
 * types, not with java.time ones.
 */
val firstDay: LocalDate = LocalDate.of(2023, 9, 1)

/**
 * Picked randomly once per process. Math.random() returns a value in [0, 1), so the sum lies in
 * [2.25, 3.25) before roundToTwoDecimals; for example, 0.4137 + 2.25 = 2.6637 becomes 2.66.
 * Because it is a var, any code can overwrite it later.
 */
var optimalTime = (Math.random() + 2.25).roundToTwoDecimals()

/**
 * A mutable Array of five colors with valid indexes 0 to 4; an index of 5 or more throws.
 */
val mgColors = arrayOf(
    Color(0xFF5C0000),
    Color(0xFFA54500),
    Color(0xFFB09300),
    Color(0xFF049A00),
    Color(0xFF0005AE)
)

/**
 * Paired with svgHeight, this gives a 2:1 canvas. It is a Float, so it feeds drawing math without
 * conversion.
 */
const val svgWidth = 200f
const val svgHeight = 100f
//war
const val warSvgWidth = 930f
/**
 * The alternate canvas is 930 by 432, a ratio of about 2.15. That is slightly wider than the 2:1
 * of svgWidth and svgHeight, so shapes scaled for one canvas do not fit the other exactly.
 */
const val warSvgHeight = 432f

const val superQuickThreshold = 1.4

/**
 * One Konfetti party. Particles start at speed 0, may reach 30 and slow by damping 0.9, spreading
 * across the full 360 degrees. The emitter runs for 500 ms and emits 500 particles in that time,
 * from a point halfway across and 30 percent down the view. Wrapping it in a list lets it be
 * passed straight to a view that accepts several parties.
 */
val confettiParty = listOf(
    Party(
        speed = 0f,
        maxSpeed = 30f,
        damping = 0.9f,
        spread = 360,
        colors = listOf(0xFCE18A, 0xFF726D, 0xF4306D, 0xB48DEF),
        emitter = Emitter(duration = 500, TimeUnit.MILLISECONDS).max(500),
        position = Position.Relative(0.5, 0.3)
    )
)

/**
 * Names use underscores in place of spaces and are matched as exact, case-sensitive strings, so
 * spelling variants of the same place are listed separately. Being an Array, a contains check
 * scans every entry.
 */
val unselectableCountries = arrayOf(
    "Åland_Islands",
    "American_Samoa",
    "Anguilla",
    "Antarctica",
    "Antigua_and_Barbuda",
    "Aruba",
    "Bahamas",
    "Barbados",
    "Bermuda",
    "Brazilian_Island",
    "British_Indian_Ocean_Territory",
    "British_Virgin_Islands",
    "Cape_Verde",
    "Cayman_Islands",
    "Comoros",
    "Cook_Islands",
    "Curaçao",
    "Dominica",
    "Falkland_Islands",
    "Faroe_Islands",
    "Fiji",
    "Federated_States_of_Micronesia",
    "French_Polynesia",
    "French_Southern_and_Antarctic_Lands",
    "Grenada",
    "Guadeloupe",
    "Guam",
    "Guernsey",
    "Heard_Island_and_McDonald_Islands",
    "Hong_Kong",
    "Indian_Ocean_Territories",
    "Isle_of_Man",
    "Jersey",
    "Kiribati",
    "Kiribati",
    "Maldives",
    "Marshall_Islands",
    "Martinique",
    "Mauritius",
    "Micronesia",
    "Montserrat",
    "Nauru",
    "New_Caledonia",
    "Norfolk_Island",
    "Northern_Mariana_Islands",
    "Palau",
    "Pitcairn_Islands",
    "Puerto_Rico",
    "Réunion",
    "Saint_Barthelemy",
    "Saint_Helena",
    "Saint_Martin",
    "Saint_Lucia",
    "Saint_Vincent_and_the_Grenadines",
    "Samoa",
    "San_Marino",
    "São_Tomé_and_Principe",
    "São_Tomé_and_Príncipe",
    "Seychelles",
    "Siachen_Glacier",
    "Sint_Maarten",
    "Solomon_Islands",
    "South_Georgia_and_the_South_Sandwich_Islands",
    "South_Georgia",
    "St__Kitts_and_Nevis",
    "St._Barthélemy",
    "Tonga",
    "Turks_and_Caicos_Is_",
    "Turks_and_Caicos_Islands",
    "Tuvalu",
    "US_Virgin_Islands",
    "United_States_Minor_Outlying_Islands",
    "Vanuatu",
    "Vatican",
    "Wallis_and_Futuna",
    "Western_Sahara"
)

/**
 * Ten color words, the same count as codeGeoFeatures, so an index valid in one list is valid in
 * the other.
 */
val codeColors = listOf("red", "blue", "green", "yellow", "orange", "purple", "white", "black", "pink", "brown")
/**
 * Ten lowercase feature words; the count must stay equal to codeColors to keep shared indexes in
 * range.
 */
val codeGeoFeatures = listOf(
    "lake",
    "river",
    "mountain",
    "island",
    "desert",
    "forest",
    "valley",
    "ocean",
    "bay",
    "plain"
)

//STATS
val statExplanations = mapOf(
    "Games Played" to "The number of games you've played.",
    "Found %" to "The percentage of games you've won.",
    "Streak" to "The number of consecutive games you've won.",
    "Max Streak" to "The longest streak you've had.",
    "Total Score" to "The total score you've accumulated.",
    "Average Score" to "The average score you've gotten per game.",
    "Average Hints Used" to "The average number of hints you've used per game.",
    "Average Time" to "The average time you've taken per game (in seconds).",
)
//STATS

//GAMEINFO
val screenNameMap = mapOf(
    "menu" to "MapGame",
    "today" to "Today's Game",
    "practice" to "Practice",
    "ranked" to "Ranked",
    "settings" to "Settings",
    "stats" to "Stats",
    "tutorial" to "Tutorial",
    "about" to "About",
    "debug" to "Debug",
    "game_history" to "Game History",
    "ranked_game_history" to "Ranked Game History",
    "iap" to "Remove Ads",
    "whats_new" to "What's New",
    "play" to "Play",
    "leaderboard" to "Leaderboard",
    "profile" to "Profile",
    "final_ranked_results" to "Ranked Results",
    "ranked_scroll" to "Share",
    "countrydex" to "Countrydex",
    "countrydex/countries" to "Countries",
    "countrydex/hemispheres" to "Hemispheres",
    "countrydex/continents" to "Continents",
    "countrydex/regions" to "Regions & Subregions",
    "countrydex/flagcolors" to "Flag Colors",
    "countrydex/flagsymbols" to "Flag Symbols",
    "countrydex/currencies" to "Currencies",
    "countrydex/languages" to "Languages",
    "countrydex/organizations" to "Organizations",
    "countrydex/misc" to "Misc",
    "countrydex/landlocked" to "Landlocked Countries",
    "countrydex/capital_not_largest" to "Capital Not Largest",
    "countrydex/capital_starts_with" to "Capital Starts With",
)
//GAMEINFO

//RANKEDSCROLL
val rankedMessages = mapOf(
    "excellent" to listOf(
        "You're a geography master!",
        "Top-notch performance!",
        "Setting the bar high!",
        "In a league of your own!",
        "Redefining excellence!"
    ),
    "great" to listOf(
        "Real expertise shining through!",
        "Climbing the ranks!",
        "Making your mark!",
        "On the path to greatness!",
        "Your knowledge is impressive!"
    ),
    "good" to listOf(
        "Keep pushing!",
        "Steady progress!",
        "Skills developing well!",
        "On the right track!",
        "Keep it up!"
    ),
    "average" to listOf(
        "Room to improve!",
        "Aim to climb higher!",
        "Refine your strategy!",
        "Aim higher next time!",
        "Now reach for more!"
    ),
    "needsImprovement" to listOf(
        "Every game teaches!",
        "Experience is key!",
        "Persistence pays off!",
        "Keep exploring and learning!",
        "Keep going!"
    )
)

/**
 * Unlike rankedMessages, this map has no "needsImprovement" key, and its lists hold six or five
 * entries, so any pick must be bounded by each list's own size.
 */
val finalRankedMessages = mapOf(
    "excellent" to listOf(
        "Geography master!",
        "Top-notch performance!",
        "Setting the bar high!",
        "Redefining excellence!",
        "An expert at mapping!",
        "World-class!"
    ),
    "great" to listOf(
        "Well done!",
        "Climbing the ranks!",
        "Excellent performance!",
        "On path to greatness!",
        "Impressive knowledge!",
        "Navigating like a pro!"
    ),
    "good" to listOf(
        "Keep pushing forward!",
        "Steady progress made!",
        "Skills developing well!",
        "On the right track!",
        "Keep it up!",
        "Great job!"
    ),
    "average" to listOf(
        "Room to improve exists!",
        "Aim to climb higher!",
        "Let's do better next time!",
        "Aim higher next time!",
        "Now reach for more!"
    )
)

/**
 * The great and good tiers map to equal lists, while average has a single label, so any index
 * above 0 fails for average.
 */
val rankedScrollButtonLabels = mapOf(
    "excellent" to listOf("SHOW OFF", "BRAG TIME", "FLEX TIME"),
    "great" to listOf("GET SCROLL", "CLAIM SCROLL"),
    "good" to listOf("GET SCROLL", "CLAIM SCROLL"),
    "average" to listOf("SHARE")
)

/**
 * List sizes shrink by tier (six, five, four, three), so an index chosen for a higher tier may be
 * out of range for a lower one.
 */
val rankedScrollScreenHeaders = mapOf(
    "excellent" to listOf(
        "Time to show off your map skills!",
        "Challenge others to beat this score!",
        "Show everyone how it's done!",
        "Time to brag a little!",
        "You just crushed this game!",
        "This score deserves to be shared!"
    ),
    "great" to listOf(
        "Share your impressive score!",
        "Great work, explorer!",
        "Show off your map mastery!",
        "This score is worth sharing!",
        "Challenge your friends!"
    ),
    "good" to listOf(
        "Share your map journey!",
        "Getting better every day!",
        "Share your progress!",
        "Keep up the good work!"
    ),
    "average" to listOf(
        "Share and keep exploring!",
        "Share your learning journey!",
        "Keep practicing those map skills!"
    )
)

// Separate pools for different types of messages
val keepGoingMessages = listOf(
    "Ready for the next challenge?",
    "Let's keep the momentum going!",
    "Can you top that in the next game?",
    "Show us what else you've got!",
    "Time to tackle the next one!",
    "Let's make the next game even better!",
    "Can't wait to see what's next!",
    "Keep that streak alive!",
    "On to the next one!"
)

/**
 * Ten Pairs built with to. Keeping each first and second line in one Pair keeps the two texts
 * matched when an entry is picked.
 */
val loadingMessages = listOf(
    "Creating your scroll..." to "Checking your ranking among other players",
    "Drawing your world map..." to "Adding up your geography skills",
    "Getting your results ready..." to "Comparing with today's players",
    "Making your map scroll..." to "Counting your explorer points",
    "Almost there..." to "Finding your place on the leaderboard",
    "Creating your report..." to "Looking up your world ranking",
    "Rolling out the scroll..." to "Adding up your map knowledge",
    "Preparing your results..." to "Checking your explorer rank",
    "Getting everything ready..." to "Finding out how well you did",
    "Creating your map story..." to "Seeing how you rank globally"
)
//RANKEDSCROLL

val countryNameShortcuts = mapOf(
    "Bosnia and Herzegovina" to "Bosnia & Herz.",
    "Burkina Faso" to "Burkina F.",
    "Central African Republic" to "C.A.R.",
    "Dominican Republic" to "Dominican R.",
    "Equatorial Guinea" to "Eq. Guinea",
    "French Guiana" to "Fr. Guiana",
    "Guinea-Bissau" to "Guinea-B.",
    "Ivory Coast" to "Iv. Coast",
    "North Korea" to "N. Korea",
    "North Macedonia" to "N. Macedonia",
    "Papua New Guinea" to "Papua N.G.",
    "South Africa" to "S. Africa",
    "South Korea" to "S. Korea",
    "South Sudan" to "S. Sudan",
    "Switzerland" to "Switz.",
    "Timor-Leste" to "Timor-L.",
    "Trinidad and Tobago" to "Trinidad & T.",
    "United Arab Emirates" to "U.A.E.",
    "United Kingdom" to "U.K.",
    "United States" to "U.S.A."
)

/**
 * Values are Int. The largest, 1,000,000,000, is below Int.MAX_VALUE of 2,147,483,647, but a
 * further level of 10 billion would overflow and would need Long. Because mapOf keeps insertion
 * order, iteration runs from smallest to largest.
 */
val populationLevels = mapOf(
    "500 thousand" to 500 * 1000, // 500 thousand
    "1 million" to 1000 * 1000, // 1 million
    "10 million" to 10 * 1000 * 1000, // 10 million
    "100 million" to 100 * 1000 * 1000, // 100 million
    "1 billion" to 1000 * 1000 * 1000, // 1 billion
)

/**
 * Several keys share a value: both sun entries map to one emoji, and the four multi-pointed stars
 * map to another. The map therefore cannot be inverted without losing keys. Each key includes its
 * emoji, so a lookup needs the full label.
 */
val symbolsToEmojis = mapOf(
    "cross ✝️" to "✝️",
    "star ⭐" to "⭐",
    "stars ✨" to "✨",
    "crescent 🌙" to "🌙",
    "sun with rays ☀️" to "☀️",
    "sun ☀️" to "☀️",
    "isosceles triangle ▲" to "▲",
    "coat of arms 🛡️" to "🛡️",
    "pentagram ⛤" to "⛤",
    "sabre 🗡️" to "🗡️",
    "equal horizontal stripes ☰" to "☰",
    "equal vertical stripes 〣" to "〣",
    "dragon 🐉" to "🐉",
    "seven-pointed star 🌟" to "🌟",
    "six-pointed star 🌟" to "🌟",
    "eight-pointed star 🌟" to "🌟",
    "twelve-pointed star 🌟" to "🌟",
    "five-pointed star ⭐" to "⭐"
)
