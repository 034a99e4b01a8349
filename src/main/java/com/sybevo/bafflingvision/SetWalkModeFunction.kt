/*
 * Callback that passes the walk-mode flag, true or false, directly to the motor view model.
 */
package com.sybevo.bafflingvision

import com.sybevo.bafflingvision.viewmodels.MotorViewModel

internal class SetWalkModeFunction(
    private val viewModel: MotorViewModel,
) : (Boolean) -> Unit {

    override fun invoke(walkMode: Boolean) {
        viewModel.setWalkMode(walkMode)
    }
}
