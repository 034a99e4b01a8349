/*
 * Maps an index to the key that key gives for the layout at items[index].
 */
package com.sybevo.bafflingvision.screens

import com.sybevo.bafflingvision.layouts.LayoutMetadata

class LayoutItemKey(
    private val key: (LayoutMetadata) -> Any,
    private val items: List<LayoutMetadata>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
