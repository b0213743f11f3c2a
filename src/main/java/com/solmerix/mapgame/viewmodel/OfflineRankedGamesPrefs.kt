/*
 * File name and key for the offline ranked sessions preference store.
 */
package com.solmerix.mapgame.viewmodel

const val offlineRankedGamesFileName = "com.solmerix.mapgame.offline"
const val offlineRankedGamesKey = "MapgameOfflineRankedSessions"
