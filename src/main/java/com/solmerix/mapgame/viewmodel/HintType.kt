/*
 * Kinds of hint; HintSerializer uses each name, lowercased, as the JSON key.
 */
package com.solmerix.mapgame.viewmodel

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
