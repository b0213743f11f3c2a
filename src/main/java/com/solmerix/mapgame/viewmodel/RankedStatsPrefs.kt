/*
 * Key and file names shared by the ranked stats preferences code.
 */
package com.solmerix.mapgame.viewmodel

const val rSessionKey = "MapGameRankedSession"

const val rStatsFileName = "com.solmerix.mapgame.rankedStats"

const val rStatsKey = "MapGameRankedStats"
