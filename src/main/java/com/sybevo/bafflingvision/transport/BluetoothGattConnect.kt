/*
 * Opens a GATT connection with the settings-builder connectGatt overload on SDK 37 and later,
 * delivering callbacks on the context's main executor. Older releases use the deprecated
 * four-argument overload. Both paths pass autoConnect and transport through.
 */
package com.sybevo.bafflingvision.transport

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattConnectionSettings
import android.content.Context
import android.os.Build

fun BluetoothDevice.connectGattCompat(
    context: Context,
    autoConnect: Boolean,
    callback: BluetoothGattCallback,
    transport: Int = BluetoothDevice.TRANSPORT_AUTO
): BluetoothGatt? {
    return if (Build.VERSION.SDK_INT >= 37) {
        val connectionSettings = BluetoothGattConnectionSettings.Builder()
            .setAutoConnectEnabled(autoConnect)
            .setTransport(transport)
            .build()
        connectGatt(connectionSettings, context.mainExecutor, callback)
    } else {
        @Suppress("DEPRECATION")
        connectGatt(context, autoConnect, callback, transport)
    }
}
