/*
 * Suspends until the pager has finished an animated scroll to the given page.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page)
}
