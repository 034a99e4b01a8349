package com.sybevo.bafflingvision.widgets.render

/**
 * Callbacks and state the dashboard wires into the HR-pairing widget settings.
 *
 * @property pairedDeviceLabel the currently paired device's display string, or null when unpaired
 * @property onPaired called once the user picks a device
 * @property onForget called when the user unpairs the current device
 */
data class HrPairingActions(
    val pairedDeviceLabel: String?,
    val onPaired: (String, String?) -> Unit,
    val onForget: () -> Unit,
)
