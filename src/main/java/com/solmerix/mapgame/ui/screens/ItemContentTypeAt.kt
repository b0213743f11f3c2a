/*
 * Turns a per-item content-type function into one that takes a list index, looking up the item
 * first.
 */
package com.solmerix.mapgame.ui.screens

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
