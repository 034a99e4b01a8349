/*
 * Callback that passes a page index unchanged to the dashboard view model, without bounds checks.
 */
package com.sybevo.bafflingvision

import com.sybevo.bafflingvision.viewmodels.EditableDashboardViewModel

internal class SetCurrentPageIndexFunction(
    private val viewModel: EditableDashboardViewModel,
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        viewModel.setCurrentPageIndex(index)
    }
}
