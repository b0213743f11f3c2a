package com.solmerix.mapgame.viewmodel

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.core.graphics.PathParser
import com.jakewharton.threetenabp.AndroidThreeTen
import com.solmerix.mapgame.data.MapGamePath
import com.solmerix.mapgame.defaultColor
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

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
    ): List<MapGamePath> = withContext(Dispatchers.IO){
        val newPaths = mutableListOf<MapGamePath>()

        // read wargames.svg asset to a String
        context.assets.open("wargames.svg").bufferedReader().use{
            it.readText()
        }.let { svgString ->

            // read svg String
            val factory = XmlPullParserFactory.newInstance()
            // With namespaces on, getAttributeValue(null, ...) matches only unprefixed attributes.
            factory.isNamespaceAware = true
            val xpp = factory.newPullParser()

            xpp.setInput(StringReader(svgString))
            var eventType = xpp.eventType

            var pathId: String?
            var fillColor: Color
            var strokeColor: Color
            var strokeWidth: Float
            var pathDataString: String?
            var pathData: android.graphics.Path
            var pathCountry: String

            // Determine Path
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // set Color Filling Info
                if (eventType == XmlPullParser.START_TAG && xpp.name == "path") {
                    // The id must exist and contain "_"; otherwise the country split below throws.
                    // For example, "x_US_2" gives "US".
                    pathId = xpp.getAttributeValue(null, "id")
                    // Fill and stroke always start as defaultColor; any colours in the SVG are
                    // ignored.
                    fillColor = defaultColor
                    strokeColor = defaultColor
                    // A missing stroke-width means 1f, while a non-numeric one throws.
                    strokeWidth = xpp.getAttributeValue(null, "stroke-width")?.toFloat() ?: 1f
                    pathDataString = xpp.getAttributeValue(null, "d")
                    pathData = PathParser.createPathFromPathData(pathDataString)
                    // country is the second-to-last "_"-separated part of the id
                    pathCountry = pathId!!.split("_").dropLast(1).last()

                    newPaths.add(
                        MapGamePath(
                            pathId,
                            pathCountry,
                            pathData,
                            fillColor,
                            strokeColor,
                            strokeWidth
                        )
                    )
                }

                eventType = xpp.next()
            }
        }

        // Returns a read-only copy of the collected paths.
        return@withContext newPaths.toList()
    }
}
