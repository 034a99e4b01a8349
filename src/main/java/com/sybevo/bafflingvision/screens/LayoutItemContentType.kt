/*
 * Maps an index to the content type that contentType gives for items[index], which may be null.
 */
package com.sybevo.bafflingvision.screens

import com.sybevo.bafflingvision.layouts.LayoutMetadata

class LayoutItemContentType(
    private val contentType: (LayoutMetadata) -> Any?,
    private val items: List<LayoutMetadata>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
