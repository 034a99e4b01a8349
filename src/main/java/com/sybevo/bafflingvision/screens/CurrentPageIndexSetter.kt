/*
 * Acts as a plain (Int) -> Unit that forwards each page index it receives to the view model's
 * current page index.
 */
package com.sybevo.bafflingvision.screens

import com.sybevo.bafflingvision.viewmodels.EditableDashboardViewModel

internal class CurrentPageIndexSetter(
    private val viewModel: EditableDashboardViewModel,
) : (Int) -> Unit {
    override fun invoke(page: Int) {
        viewModel.setCurrentPageIndex(page)
    }
}
