/*
 * Zero-argument callback that calls the motor view model's startMonitoring on each invocation.
 */
package com.sybevo.bafflingvision

import com.sybevo.bafflingvision.viewmodels.MotorViewModel

internal class StartMonitoringFunction(
    private val viewModel: MotorViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.startMonitoring()
    }
}
