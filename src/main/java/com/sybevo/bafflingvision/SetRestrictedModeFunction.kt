/*
 * Callback that passes the restricted-mode flag, true or false, directly to the motor view model.
 */
package com.sybevo.bafflingvision

import com.sybevo.bafflingvision.viewmodels.MotorViewModel

internal class SetRestrictedModeFunction(
    private val viewModel: MotorViewModel,
) : (Boolean) -> Unit {

    override fun invoke(restrictedMode: Boolean) {
        viewModel.setRestrictedMode(restrictedMode)
    }
}
