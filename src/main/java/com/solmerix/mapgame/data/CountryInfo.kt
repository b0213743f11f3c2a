/*
 * Describes one country, with names, region, currency, borders, flag details, capital and
 * coordinates, as an immutable record that kotlinx.serialization can encode and decode.
 */
package com.solmerix.mapgame.data

import kotlinx.serialization.Serializable

/**
 * Keys match the property names exactly, snake_case included; since no property has a default or a
 * nullable type, decoding needs every key present.
 */
@Serializable
data class CountryInfo(
    val name: String,
    val name_starts_with: String,
    val region: String,
    val subregion: String,
    val continents: List<String>,
    val currency: String,
    val currency_symbol: String,
    val languages: List<String>,
    val cca2: String,
    val cca3: String,
    val population: Int,
    val area: Int,
    val borders: List<String>,
    val landlocked: Boolean,
    val flag_symbols: List<String>,
    val flag_emoji: String,
    val capital: String,
    val capital_starts_with: String,
    val bbox: List<Int>,
    val latlng: List<Double>,
    val capital_not_largest: Boolean,
    val hemispheres: List<String>,
    val flag_colors: List<String>,
    val organizations: List<String>,
    val name_official: String
)
