/*
 * Turns a per-layout key function into an index-based one by looking up items[index] first.
 */
package com.sybevo.bafflingvision.screens

import com.sybevo.bafflingvision.layouts.LayoutMetadata

class ArchivedLayoutItemKey(
    private val key: (LayoutMetadata) -> Any,
    private val items: List<LayoutMetadata>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
