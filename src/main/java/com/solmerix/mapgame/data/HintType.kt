/*
 * Lists the kinds of hint and turns a Hint into a styled English sentence for display.
 * makeHintReadable picks a sentence template by the hint's type and marks the hint's topic with
 * the MGOrange style. It marks the given values mostly with the MGGreen style and returns an
 * AnnotatedString. Hint calls it from its constructor, so a hint whose value list is too short for
 * its type throws while it is being built.
 */
package com.solmerix.mapgame.data

import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.solmerix.mapgame.ui.theme.MGGreen
import com.solmerix.mapgame.ui.theme.MGOrange

/**
 * Each constant's lowercase name is the key used in the map and JSON forms, and valueOf reads it
 * back after uppercasing. Renaming a constant therefore changes the stored format.
 */
enum class HintType {
    AREA,
    BORDERS,
    CAPITAL_NOT_LARGEST,
    CAPITAL_STARTS_WITH,
    CAPITAL,
    CONTINENT,
    CURRENCY_SYMBOL,
    FLAG_COLOR,
    FLAG_SYMBOL,
    HEMISPHERE,
    LANDLOCKED,
    NAME_STARTS_WITH,
    OFFICIAL_LANGUAGE,
    ORGANIZATION,
    POPULATION,
    POSITIONED,
    REGION
}

/**
 * Reads value[0] for most types and also value[1] for POPULATION, AREA and POSITIONED, while
 * CAPITAL_NOT_LARGEST and LANDLOCKED read no value. A shorter list throws
 * IndexOutOfBoundsException. The when covers every constant and each branch returns, so no
 * fallback return is needed.
 */
fun makeHintReadable(hint: Hint ): AnnotatedString {
    // Both openings are drawn independently on every call, even for types that use neither, so the
    // same hint can read differently each time it is built.
    val theResponse = if (Math.random() < 0.5) "It" else "The country"
    val itResponse = if (Math.random() < 0.5) "Its" else "The country's"

    // hintColor styles what the hint is about, such as population, flag or capital, and
    // hintedColor the fact given about it. LANDLOCKED, REGION, CONTINENT and ORGANIZATION use only
    // hintColor.
    val hintColor = SpanStyle(
        color = MGOrange,
    )

    val hintedColor = SpanStyle(
        color = MGGreen,
    )

    when (hint.type) {
        // value[0] goes right after "is" and value[1] after "than", so ["larger", "France"] gives
        // "Its population is larger than France."
        HintType.POPULATION -> {
            return buildAnnotatedString {
                append("Its ")
                withStyle(hintColor) {
                    append("population")
                }
                append(" is ")
                withStyle(hintedColor) {
                    append("${hint.value[0]}")
                }
                append(" than ")
                withStyle(hintedColor) {
                    append("${hint.value[1]}")
                }
                append(".")
            }
        }
        // Always opens with "It is" rather than a random opening, so ["smaller", "Chile"] gives
        // "It is smaller (in total area) than Chile."
        HintType.AREA -> {
            return buildAnnotatedString {
                append("It is ")
                withStyle(hintColor) {
                    append("${hint.value[0]}")
                }
                append(" (in total area) than ")
                withStyle(hintedColor) {
                    append("${hint.value[1]}")
                }
                append(".")
            }
        }
        HintType.REGION -> {
            return buildAnnotatedString {
                append("$theResponse is in ")
                withStyle(hintColor) {
                    append("${hint.value[0]}")
                }
                append(".")
            }
        }
        // The value is wrapped in double quotes, so ["B"] gives: Its name starts with "B".
        HintType.NAME_STARTS_WITH -> {
            return buildAnnotatedString {
                append("$itResponse ")
                withStyle(hintColor) {
                    append("name starts with ")
                }
                withStyle(hintedColor) {
                    append("\"${hint.value[0]}\"")
                }
                append(".")
            }
        }
        HintType.CAPITAL_NOT_LARGEST -> {
            return buildAnnotatedString {
                append("The ")
                withStyle(hintColor) {
                    append("capital")
                }
                append(" is ")
                withStyle(hintedColor) {
                    append("not the largest city")
                }
                append(".")
            }
        }
        // The period sits inside the styled span, unlike in most other branches.
        HintType.LANDLOCKED -> {
            return buildAnnotatedString {
                append("$theResponse is ")
                withStyle(hintColor) {
                    append("landlocked.")
                }
            }
        }
        HintType.CONTINENT            -> {
            // This is an exact, case-sensitive match: only "Americas" gains the article, giving
            // "in the Americas", while any other value such as "Europe" is used as is.
            return if (hint.value[0] == "Americas") {
                buildAnnotatedString {
                    append("$theResponse is in ")
                    withStyle(hintColor) {
                        append("the Americas")
                    }
                    append(".")
                }
            } else {
                buildAnnotatedString {
                    append("$theResponse is in ")
                    withStyle(hintColor) {
                        append("${hint.value[0]}")
                    }
                    append(".")
                }
            }
        }
        HintType.FLAG_COLOR           -> {
            return buildAnnotatedString {
                append("$itResponse ")
                withStyle(hintColor) {
                    append("flag")
                }
                append(" has ")
                withStyle(hintedColor) {
                    append("${hint.value[0]}")
                }
                append(" ")
                // Adds an inline placeholder under the id colorRect, with value[0] as its
                // alternate text. The Text that shows this string must register inline content
                // under that same id for it to be drawn.
                appendInlineContent(
                    "colorRect",
                    "${hint.value[0]}"
                )
                append(" in it.")
            }
        }
        HintType.FLAG_SYMBOL          -> {
            // Picks the article by a case-sensitive check. A value containing "stripes" or "stars"
            // gets none, so ["star"] gives "has a star" but ["red stars"] gives "has red stars".
            return if (!hint.value[0].contains("stripes") && !hint.value[0]
                    .contains("stars")
            ) {
                buildAnnotatedString {
                    append("$itResponse ")
                    withStyle(hintColor) {
                        append("flag")
                    }
                    append(" has a ")
                    withStyle(hintedColor) {
                        append("${hint.value[0]}")
                    }
                    append(" in it.")
                }
            } else {
                buildAnnotatedString {
                    append("$itResponse ")
                    withStyle(hintColor) {
                        append("flag")
                    }
                    append(" has ")
                    withStyle(hintedColor) {
                        append("${hint.value[0]}")
                    }
                    append(" in it.")
                }
            }
        }
        HintType.CAPITAL_STARTS_WITH  -> {
            return buildAnnotatedString {
                append("The ")
                withStyle(hintColor) {
                    append("capital")
                }
                append("'s name starts with ")
                withStyle(hintedColor) {
                    append("\"${hint.value[0]}\"")
                }
                append(".")
            }
        }
        HintType.CAPITAL              -> {
            return buildAnnotatedString {
                append("$itResponse ")
                withStyle(hintColor) {
                    append("capital")
                }
                append(" is ")
                withStyle(hintedColor) {
                    append("${hint.value[0]}")
                }
                append(".")
            }
        }
        HintType.OFFICIAL_LANGUAGE    -> {
            return buildAnnotatedString {
                append("One of its ")
                withStyle(hintColor) {
                    append("official languages")
                }
                append(" is ")
                withStyle(hintedColor) {
                    append("${hint.value[0]}")
                }
                append(".")
            }
        }
        HintType.CURRENCY_SYMBOL      -> {
            return buildAnnotatedString {
                append("$itResponse ")
                withStyle(hintColor) {
                    append("currency symbol")
                }
                append(" is ")
                withStyle(hintedColor) {
                    append("${hint.value[0]}")
                }
                append(".")
            }
        }
        HintType.HEMISPHERE           -> {
            return buildAnnotatedString {
                append("$theResponse is in the ")
                withStyle(hintColor) {
                    // Appends "ern" to the value, so ["South"] gives "The country is in the
                    // Southern hemisphere."
                    append("${hint.value[0]}ern")
                }
                withStyle(hintedColor) {
                    append(" hemisphere.")
                }
            }
        }
        HintType.ORGANIZATION         -> {
            // Exactly these four names, matched case-sensitively, are phrased as a region, such as
            // "part of the APAC region." Any other value is phrased as membership, "a member of
            // X."
            return if (hint.value[0] == "EMEA" || hint.value[0] == "APAC" || hint.value[0] == "NAFTA" || hint.value[0] == "MENA") {
                buildAnnotatedString {
                    append("$theResponse is ")
                    withStyle(hintColor) {
                        append("part of ")
                    }
                    withStyle(hintColor) {
                        append("the ${hint.value[0]} region.")
                    }
                }
            } else {
                buildAnnotatedString {
                    append("$theResponse is a ")
                    withStyle(hintColor) {
                        append("member of ")
                    }
                    withStyle(hintColor) {
                        append("${hint.value[0]}")
                    }
                    append(".")
                }
            }
        }
        // value[0] comes first and value[1] is the reference place, so ["north", "Spain"] gives
        // "The country is north of Spain." or the same with "It".
        HintType.POSITIONED           -> {
            return buildAnnotatedString {
                append("$theResponse is ")
                withStyle(hintColor) {
                    append("${hint.value[0]}")
                }
                append(" of ")
                withStyle(hintedColor) {
                    append("${hint.value[1]}")
                }
                append(".")
            }
        }
        // Only value[0] is shown, and any further entries in the list are ignored.
        HintType.BORDERS              -> {
            return buildAnnotatedString {
                append("$theResponse ")
                withStyle(hintColor) {
                    append("borders ")
                }
                withStyle(hintedColor) {
                    append("${hint.value[0]}")
                }
                append(".")
            }
        }
    }
}
