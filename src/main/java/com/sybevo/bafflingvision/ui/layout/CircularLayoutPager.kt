package com.sybevo.bafflingvision.ui.layout

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.ranges.coerceIn

/**
 * Circular (infinite) layout pager.
 *
 * Compose's HorizontalPager clamps at the first/last page by default. This wrapper
 * exposes an effectively unbounded page index and maps it onto the provided layout
 * list, so a user can keep swiping in either direction and wrap around.
 *
 * Swiping updates the underlying selection only through [onPageChange], which reports
 * the real layout index (0..pageCount-1). External selection changes scroll the pager
 * to the matching page.
 */
@Composable
fun CircularLayoutPager(
    pageCount: Int,
    currentPage: Int,
    onPageChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    /**
     * Whether the user can swipe between layouts.
     */
    userScrollEnabled: Boolean = true,
    content: @Composable (layoutIndex: Int) -> Unit
) {
    if (pageCount <= 0) return
    // Zero or negative counts render nothing; one page renders without a pager, so there is no
    // swiping and onPageChange is never called.
    if (pageCount == 1) {
        content(0)
        return
    }

    // Start in the middle of a large range (rounded to a pageCount multiple) so the
    // user can scroll both directions indefinitely.
    val initialPage = remember(pageCount) {
        val middle = Int.MAX_VALUE / 2
        // Aligning to a pageCount multiple makes page % pageCount equal the layout index; with
        // pageCount 4, 1073741823 becomes 1073741820.
        val aligned = middle - (middle % pageCount)
        aligned + currentPage.coerceIn(0, pageCount - 1)
    }

    val pagerState = rememberPagerState(
        initialPage = initialPage,
        pageCount = { Int.MAX_VALUE }
    )

    // Report real layout index when the settled page (not an in-flight drag) changes.
    LaunchedEffect(pagerState, pageCount) {
        // snapshotFlow emits the starting value too, so onPageChange fires once on launch with the
        // initial index.
        snapshotFlow { pagerState.settledPage % pageCount }
            .distinctUntilChanged()
            .collect { layoutIndex -> onPageChange(layoutIndex) }
    }

    // Scroll to match externally driven selection changes.
    LaunchedEffect(currentPage, pageCount) {
        val current = pagerState.currentPage % pageCount
        val target = currentPage.coerceIn(0, pageCount - 1)
        if (current != target) {
            // Moving by the difference, between -(pageCount-1) and pageCount-1, keeps the pager
            // near its present absolute page.
            val delta = target - current
            pagerState.scrollToPage(pagerState.currentPage + delta)
        }
    }

    HorizontalPager(
        state = pagerState,
        modifier = modifier.fillMaxSize(),
        beyondViewportPageCount = 1,
        userScrollEnabled = userScrollEnabled
    ) { page ->
        content(page % pageCount)
    }
}

fun PagerState.logicalPage(pageCount: Int): Int = if (pageCount <= 0) 0 else currentPage % pageCount
