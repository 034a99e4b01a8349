/*
 * Builds the app-wide object graph when the process starts and connects the repositories to the
 * ride recorder. The preferences wrapper is created first because the recorder, motor and
 * heart-rate repositories all read its userPreferences flow. The recorder is created before the
 * motor repository, which takes it as an argument. All background work runs in one IO scope, and
 * two collectors feed the recorder: one with motor states, one with a combined auxiliary state.
 */
package com.sybevo.bafflingvision

import android.app.Application
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.sybevo.bafflingvision.heartrate.HeartRateMonitor
import com.sybevo.bafflingvision.heartrate.HeartRateRepository
import com.sybevo.bafflingvision.heartrate.HeartRateStatistics
import com.sybevo.bafflingvision.layouts.LayoutRepository
import com.sybevo.bafflingvision.location.FusedLocationSource
import com.sybevo.bafflingvision.location.LocationRepository
import com.sybevo.bafflingvision.motor.MotorRepository
import com.sybevo.bafflingvision.preferences.PreferencesRepository
import com.sybevo.bafflingvision.ride.RideDataRecorder
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.isConnectionError
import com.sybevo.bafflingvision.turnbyturn.NavigationRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/** The app's one preferences store, behind [PreferencesRepository]. */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")

class BafflingVisionApplication : Application() {
    // App-wide repositories, created once in onCreate.
    lateinit var preferencesRepository: PreferencesRepository
        // Only this class assigns these fields, all in onCreate; reading one before onCreate runs
        // throws UninitializedPropertyAccessException.
        private set
    lateinit var layoutRepository: LayoutRepository
        private set
    lateinit var motorRepository: MotorRepository
        private set
    lateinit var navigationRepository: NavigationRepository
        private set
    lateinit var locationRepository: LocationRepository
        private set
    lateinit var heartRateRepository: HeartRateRepository
        private set
    lateinit var heartRateStatistics: HeartRateStatistics
        private set
    lateinit var rideDataRecorder: RideDataRecorder
        private set

    // SupervisorJob keeps one failing child coroutine from cancelling the others, and nothing in
    // this class cancels the scope.
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        preferencesRepository = PreferencesRepository(dataStore)
        layoutRepository = LayoutRepository(File(filesDir, "layouts"))
        // Remove orphaned layout images in the background.
        applicationScope.launch { layoutRepository.cleanUpOrphanImages() }
        // persistDistance hands the recorder a way to save distance through preferences without
        // holding the repository itself.
        rideDataRecorder = RideDataRecorder(
            preferencesFlow = preferencesRepository.userPreferences,
            scope = applicationScope,
            persistDistance = preferencesRepository::setSavedDistance,
            ridesDir = File(filesDir, "rides"),
            appVersion = "1.1",
        )
        motorRepository = MotorRepository(applicationScope, preferencesRepository.userPreferences, rideDataRecorder)
        navigationRepository = NavigationRepository(applicationScope)
        locationRepository = LocationRepository(applicationScope, FusedLocationSource(this))
        // The factory lets the repository create a monitor on demand from an address and name,
        // bound to this context and scope.
        heartRateRepository = HeartRateRepository(applicationScope, preferencesRepository.userPreferences, monitorFactory = { address, name -> HeartRateMonitor(this, address, name, applicationScope) })
        // Statistics are derived from the repository's heart-rate flow, so they must be built
        // after it.
        heartRateStatistics = HeartRateStatistics(heartRateRepository.heartRateBpm, applicationScope)
        applicationScope.launch {
            // collect never returns, so this coroutine forwards every motor state to the recorder
            // for the life of the scope.
            motorRepository.motorState.collect { state ->
                rideDataRecorder.onMotorUiState(state)
            }
        }
        applicationScope.launch {
            // combine emits only after all three flows have emitted once, then on any change using
            // the latest of the others; only the connection-error flag is taken from the motor
            // state.
            combine(
                heartRateStatistics.state,
                navigationRepository.state,
                motorRepository.motorState,
            ) { hr, nav, motor ->
                AuxiliaryUiState(hr, nav, motor.isConnectionError)
            }.collect { state ->
                rideDataRecorder.onAuxiliaryUiState(state)
            }
        }
    }
}
