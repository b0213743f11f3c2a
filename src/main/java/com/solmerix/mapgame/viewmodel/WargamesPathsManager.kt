package com.solmerix.mapgame.viewmodel

import android.content.Context
import com.jakewharton.threetenabp.AndroidThreeTen
import com.solmerix.mapgame.data.MapGamePath
import com.solmerix.mapgame.defaultColor
import com.solmerix.mapgame.readSvgPaths
import kotlinx.coroutines.runBlocking

class WargamesPathsManager(context: Context) {
    val wargamesPaths: List<MapGamePath>

    init{
        // initialize AndroidThreeTen
        AndroidThreeTen.init(context)
        // runBlocking holds the constructing thread until the whole SVG is parsed, so
        // wargamesPaths is complete once the constructor returns.
        wargamesPaths = runBlocking { readWargamesSvgFile(context) }
    }

    private suspend fun readWargamesSvgFile(
        context: Context
    ): List<MapGamePath> = readSvgPaths(context, "wargames.svg") { pathId, pathData, strokeWidth ->
        MapGamePath(
            // The id must exist and contain "_"; otherwise the country split below throws.
            pathId!!,
            // country is the second-to-last "_"-separated part of the id. For example, "x_US_2"
            // gives "US".
            pathId.split("_").dropLast(1).last(),
            pathData,
            // Fill and stroke always start as defaultColor; any colours in the SVG are ignored.
            defaultColor,
            defaultColor,
            strokeWidth
        )
    }
}
