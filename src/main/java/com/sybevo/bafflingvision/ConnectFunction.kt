/*
 * Zero-argument callback that calls the motor view model's connect on each invocation.
 */
package com.sybevo.bafflingvision

import com.sybevo.bafflingvision.viewmodels.MotorViewModel

internal class ConnectFunction(
    private val viewModel: MotorViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.connect()
    }
}
