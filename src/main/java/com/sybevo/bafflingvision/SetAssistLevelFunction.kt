/*
 * Callback that passes an integer assist level to the motor view model unchanged, without range
 * checks.
 */
package com.sybevo.bafflingvision

import com.sybevo.bafflingvision.viewmodels.MotorViewModel

internal class SetAssistLevelFunction(
    private val viewModel: MotorViewModel,
) : (Int) -> Unit {

    override fun invoke(level: Int) {
        viewModel.setAssistLevel(level)
    }
}
