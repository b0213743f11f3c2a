package com.solmerix.mapgame

import android.content.Context
import android.graphics.Path
import androidx.compose.ui.graphics.Color
import androidx.core.graphics.PathParser
import com.solmerix.mapgame.data.MapGamePath
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Reads the world map asset (world.svg, 200 x 100) into one MapGamePath per `<path>`, in file order.
 * Country ids are the allCountries keys with spaces written as "_" ("United_States"), so country is
 * the id with "_" turned back into spaces. Label paths sit inside the element with id "labels" and
 * are named "<id>_label"; their country ("United States label") matches no country key, so colouring
 * a country by its name never recolours its label.
 * Countries are filled with defaultColor and outlined in backgroundColor (the BORDERLESS twist turns
 * the outline into defaultColor); labels are white. Colours in the file are ignored.
 */
suspend fun readSvgFile(context: Context): List<MapGamePath> = readSvgPaths(context, "world.svg") { pathId, pathData, strokeWidth ->
    val isLabel = pathId!!.contains("label")
    MapGamePath(
        pathId,
        pathId.replace("_", " "),
        pathData,
        if (isLabel) Color.White else defaultColor,
        if (isLabel) Color.White else backgroundColor,
        strokeWidth
    )
}

/**
 * Reads an SVG asset into one MapGamePath per `<path>`, in file order; [toPath] makes it from the
 * path's id, its parsed `d` and its stroke-width (a missing one means 1f, a non-numeric one throws).
 */
suspend fun readSvgPaths(
    context: Context,
    asset: String,
    toPath: (pathId: String?, pathData: Path, strokeWidth: Float) -> MapGamePath
): List<MapGamePath> = withContext(Dispatchers.IO) {
    val newPaths = mutableListOf<MapGamePath>()

    val svgString = context.assets.open(asset).bufferedReader().use { it.readText() }

    val factory = XmlPullParserFactory.newInstance()
    // With namespaces on, getAttributeValue(null, ...) matches only unprefixed attributes.
    factory.isNamespaceAware = true
    val xpp = factory.newPullParser()
    xpp.setInput(StringReader(svgString))
    var eventType = xpp.eventType

    while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG && xpp.name == "path") {
            val pathId = xpp.getAttributeValue(null, "id")
            val strokeWidth = xpp.getAttributeValue(null, "stroke-width")?.toFloat() ?: 1f
            val pathData = PathParser.createPathFromPathData(xpp.getAttributeValue(null, "d"))
            newPaths.add(toPath(pathId, pathData, strokeWidth))
        }
        eventType = xpp.next()
    }

    // Returns a read-only copy of the collected paths.
    return@withContext newPaths.toList()
}
