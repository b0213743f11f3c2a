package com.solmerix.mapgame.data

/**
 * Names, lowercased, are the serialized keys; renaming one breaks stored hints.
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
