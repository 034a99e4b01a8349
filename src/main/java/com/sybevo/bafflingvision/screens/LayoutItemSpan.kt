/*
 * Gives the span for an index by handing the span scope and the layout at items[index] to span. An
 * index outside items throws.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.sybevo.bafflingvision.layouts.LayoutMetadata

class LayoutItemSpan(
    private val span: (LazyGridItemSpanScope, LayoutMetadata) -> GridItemSpan,
    private val items: List<LayoutMetadata>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
