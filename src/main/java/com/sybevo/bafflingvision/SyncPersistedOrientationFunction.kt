/*
 * Callback that passes a widget id and a nullable layout orientation to the dashboard view model's
 * syncPersistedOrientation. A null orientation is forwarded as null and is not replaced or
 * filtered here.
 */
package com.sybevo.bafflingvision

import com.sybevo.bafflingvision.layouts.LayoutOrientation
import com.sybevo.bafflingvision.viewmodels.EditableDashboardViewModel

internal class SyncPersistedOrientationFunction(
    private val viewModel: EditableDashboardViewModel,
) : (String, LayoutOrientation?) -> Unit {

    override fun invoke(
        id: String,
        orientation: LayoutOrientation?,
    ) {
        viewModel.syncPersistedOrientation(id, orientation)
    }
}
