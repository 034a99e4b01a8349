/*
 * Turns a per-layout span function into the index-based form by looking up items[index] and
 * passing the span scope on unchanged. An index outside items throws.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.sybevo.bafflingvision.layouts.LayoutMetadata

class ArchivedLayoutItemSpan(
    private val span: (LazyGridItemSpanScope, LayoutMetadata) -> GridItemSpan,
    private val items: List<LayoutMetadata>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
