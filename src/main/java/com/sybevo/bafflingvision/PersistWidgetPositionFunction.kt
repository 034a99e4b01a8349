/*
 * Callback taking a widget id and x and y offsets in Dp, which it passes unchanged to the
 * dashboard view model to persist the position.
 */
package com.sybevo.bafflingvision

import androidx.compose.ui.unit.Dp
import com.sybevo.bafflingvision.viewmodels.EditableDashboardViewModel

internal class PersistWidgetPositionFunction(
    private val viewModel: EditableDashboardViewModel,
) : (String, Dp, Dp) -> Unit {

    override fun invoke(
        id: String,
        x: Dp,
        y: Dp,
    ) {
        viewModel.persistWidgetPosition(id, x, y)
    }
}
