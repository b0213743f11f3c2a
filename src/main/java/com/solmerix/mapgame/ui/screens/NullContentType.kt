/*
 * A content-type function that returns null for every item, whatever the item is.
 */
package com.solmerix.mapgame.ui.screens

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
