/*
 * Builds the app's view models by hand, giving each one only the repositories it uses out of the
 * three the factory holds.
 */
package com.sybevo.bafflingvision.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.sybevo.bafflingvision.layouts.LayoutRepository
import com.sybevo.bafflingvision.motor.MotorRepository
import com.sybevo.bafflingvision.preferences.PreferencesRepository

class ApplicationViewModelFactory(
    private val motor: MotorRepository,
    private val preferencesRepository: PreferencesRepository,
    private val layoutRepository: LayoutRepository
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Branches are tried in order and the first class the request can accept wins, so asking
        // for a supertype such as ViewModel itself yields an EditableDashboardViewModel; any class
        // not listed throws.
        val vm: ViewModel = when {
            modelClass.isAssignableFrom(EditableDashboardViewModel::class.java) -> EditableDashboardViewModel(
                preferencesRepository = preferencesRepository,
                layoutRepository = layoutRepository,
            )

            modelClass.isAssignableFrom(LayoutSelectionViewModel::class.java) -> LayoutSelectionViewModel(
                preferencesRepository = preferencesRepository,
                layoutRepository = layoutRepository,
            )

            modelClass.isAssignableFrom(PreferencesViewModel::class.java) -> PreferencesViewModel(
                preferencesRepository = preferencesRepository
            )

            modelClass.isAssignableFrom(MotorViewModel::class.java) -> MotorViewModel(
                motor = motor
            )

            else -> throw IllegalArgumentException("Unknown ViewModel class")
        }
        // The cast is unchecked, but each branch only returns an instance assignable to the
        // requested class.
        @Suppress("UNCHECKED_CAST")
        return vm as T
    }
}
