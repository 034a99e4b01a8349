/*
 * Single-argument callback that passes the chosen motor profile type unchanged to the preferences
 * view model's setActiveMotorProfile.
 */
package com.sybevo.bafflingvision

import com.sybevo.bafflingvision.motor.enums.MotorProfileType
import com.sybevo.bafflingvision.viewmodels.PreferencesViewModel

internal class SetActiveMotorProfileFunction(
    private val viewModel: PreferencesViewModel,
) : (MotorProfileType) -> Unit {

    override fun invoke(profile: MotorProfileType) {
        viewModel.setActiveMotorProfile(profile)
    }
}
