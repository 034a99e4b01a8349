package com.sybevo.bafflingvision.heartrate

import com.sybevo.bafflingvision.preferences.UserPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Connectivity for the chosen heart rate monitor. Watches [preferences] for the
 * chosen device and swaps the active [HeartRateMonitorInterface] when it changes.
 *
 * Connection mechanics live in [HeartRateMonitorInterface]; this class only wires
 * the chosen device to the given [scope].
 *
 * @param monitorFactory Callback invoked when the chosen device address changes 
 * (in form of a user settings update), receiving the new device address and name.
 */
class HeartRateRepository(
    scope: CoroutineScope,
    preferences: Flow<UserPreferences>,
    private val monitorFactory: (address: String, name: String?) -> HeartRateMonitorInterface
) {

    private val monitor = MutableStateFlow<HeartRateMonitorInterface?>(null)

    // Address of the device the current monitor was created for
    private var currentAddress: String? = null

    /**
     * Latest heart rate of the current monitor, or null when no device is chosen.
     */
    val heartRateBpm: StateFlow<Int?> =
        monitor
            .flatMapLatest { it?.heartRateBpm ?: flowOf(null) }
            .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * flatMapLatest drops the old monitor's flow on each swap, so states from a replaced monitor
     * never reach this flow.
     */
    val connectionState: StateFlow<HrConnectionState> =
        monitor
            .flatMapLatest { it?.connectionState ?: flowOf(HrConnectionState.Disconnected) }
            .stateIn(scope, SharingStarted.Eagerly, HrConnectionState.Disconnected)

    init {
        scope.launch {
            // currentAddress starts null, so a first preference with no device creates nothing. A
            // changed name with the same address keeps the existing monitor.
            preferences.collect { userPrefs ->
                // No need to reconnect when address unchanged
                if (userPrefs.hrDeviceAddress == currentAddress) return@collect

                currentAddress = userPrefs.hrDeviceAddress
                // Disconnect the old monitor before replacing it so that at most one is connected.
                // A null address leaves no monitor, and both flows fall back to null and
                // Disconnected.
                monitor.value?.disconnect()
                monitor.value = userPrefs.hrDeviceAddress?.let { address ->
                    monitorFactory(address, userPrefs.hrDeviceName).also { it.connect() }
                }
            }
        }
    }
}
