/*
 * Zero-argument callback that calls the motor view model's disconnect on each invocation.
 */
package com.sybevo.bafflingvision

import com.sybevo.bafflingvision.viewmodels.MotorViewModel

internal class DisconnectFunction(
    private val viewModel: MotorViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.disconnect()
    }
}
