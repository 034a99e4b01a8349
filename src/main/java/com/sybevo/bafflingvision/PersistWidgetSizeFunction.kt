/*
 * Callback taking a widget id and a width and height in Dp, which it passes unchanged to the
 * dashboard view model to persist the size.
 */
package com.sybevo.bafflingvision

import androidx.compose.ui.unit.Dp
import com.sybevo.bafflingvision.viewmodels.EditableDashboardViewModel

internal class PersistWidgetSizeFunction(
    private val viewModel: EditableDashboardViewModel,
) : (String, Dp, Dp) -> Unit {

    override fun invoke(
        id: String,
        width: Dp,
        height: Dp,
    ) {
        viewModel.persistWidgetSize(id, width, height)
    }
}
