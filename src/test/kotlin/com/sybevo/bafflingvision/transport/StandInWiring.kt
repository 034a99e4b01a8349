package com.sybevo.bafflingvision.transport

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.IOException
import java.io.PipedOutputStream
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers
import standin.BlePeripheral
import standin.MotorController

/*
 * Joins the stand-in devices of stubs/standin to the app's transports through Robolectric's USB
 * and Bluetooth shadows. Each device runs on its own thread, as its own processor would.
 */

/** Polls the device for input every few ms and ticks its clock; stops on [close]. */
private class DeviceThread(tickMs: Long, poll: () -> Unit, tick: () -> Unit) : AutoCloseable {
    @Volatile private var running = true
    private val thread = thread(isDaemon = true, name = "stand-in device") {
        var nextTick = 0L
        while (running) {
            try {
                poll()
                if (System.currentTimeMillis() >= nextTick) {
                    nextTick = System.currentTimeMillis() + tickMs
                    tick()
                }
            } catch (_: IOException) {
                // The port closed under the device: it keeps running until unplugged.
            }
            Thread.sleep(3)
        }
    }

    override fun close() {
        running = false
        thread.join()
    }
}

/** ShadowUsbManager that keeps the connection the app opened last, so the device can reach it. */
@Implements(UsbManager::class)
class RecordingShadowUsbManager : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { opened = it }

    companion object {
        @Volatile var opened: UsbDeviceConnection? = null
    }
}

/**
 * [controller] as a CDC-ACM USB serial device: attached to ShadowUsbManager (with or without the
 * app's permission); its bytes go in through ShadowUsbDeviceConnection.writeIncomingData and the
 * app's bulk OUT transfers are read from its outgoing stream. Needs [RecordingShadowUsbManager].
 */
class UsbStandIn(context: Application, private val controller: MotorController, permitted: Boolean = true) :
    AutoCloseable {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    val device: UsbDevice = cdcAcmDevice()
    private var deviceThread: DeviceThread? = null

    init {
        RecordingShadowUsbManager.opened = null
        controller.output = { bytes ->
            incomingPipe()?.let { pipe ->
                shadowOf(RecordingShadowUsbManager.opened).writeIncomingData(bytes)
                // The app's read request polls the pipe once a second unless the writer flushes.
                pipe.flush()
            }
        }
        plugIn(permitted)
    }

    fun plugIn(permitted: Boolean = true) {
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted)
        deviceThread = DeviceThread(MotorController.TICK_MS, ::pollPort) { if (portOpen()) controller.tick() }
    }

    /**
     * Pulls the cable: the device stops and is no longer attached. The app's read request then
     * fails, as the pipe it reads has lost its writer.
     */
    fun unplug() {
        deviceThread?.close()
        shadowOf(usbManager).removeUsbDevice(device)
    }

    override fun close() = unplug()

    /**
     * The pipe the app's port reads from, once the port is open: ShadowUsbDeviceConnection keeps it
     * in the UsbRequest registered on the bulk IN endpoint.
     */
    private fun incomingPipe(): PipedOutputStream? {
        val connection = RecordingShadowUsbManager.opened ?: return null
        val request = ReflectionHelpers.getField<Any?>(shadowOf(connection), "dataListener") ?: return null
        return ReflectionHelpers.getField(ReflectionHelpers.getField(request, "this$0"), "incomingDataPipedOutputStream")
    }

    private fun portOpen() = incomingPipe() != null

    private fun pollPort() {
        if (!portOpen()) return
        val outgoing = shadowOf(RecordingShadowUsbManager.opened).outgoingDataStream
        val bytes = ByteArray(outgoing.available().takeIf { it > 0 } ?: return)
        controller.receive(bytes.copyOf(outgoing.read(bytes)))
    }

    private fun cdcAcmDevice(): UsbDevice {
        val control = UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1)
        control.setEndpoints(arrayOf(UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 16)))
        val data = UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        data.setEndpoints(
            arrayOf(
                UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            ),
        )
        val configuration = UsbConfiguration(1, "CDC ACM", 0x80, 50).apply { setInterfaces(arrayOf(control, data)) }
        return UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x0483, 0x5740, UsbConstants.USB_CLASS_MISC, 2, 1, "Stand-in",
            "Motor controller", "1.0", arrayOf(configuration), "SI0001", false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "SI0001"
        })
    }
}

/**
 * [peripheral] within Bluetooth range: advertising to ShadowBluetoothLeScanner, accepting GATT
 * connections made to it (ShadowBluetoothDevice's connection interceptor) and pairing. It sees the
 * phone's MTU, subscription and writes through the connection's callback, which it wraps, and
 * sends notifications to the app's callback from its own thread, as the stack would.
 */
@Suppress("DEPRECATION") // ScanResult's constructor and the attribute values the shadows use
class BleStandIn(context: Application, private val peripheral: BlePeripheral) : AutoCloseable {
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val device = adapter.getRemoteDevice(peripheral.address)
    private val fromPhone = ConcurrentLinkedQueue<() -> Unit>()

    @Volatile private var connection: Pair<BluetoothGatt, BluetoothGattCallback>? = null
    private val deviceThread: DeviceThread

    init {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName(peripheral.name)
        shadowOf(device).setCreatedBond(true)
        val record = ScanRecord.parseFromBytes(peripheral.advertisement)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, -60, SystemClock.elapsedRealtimeNanos()))
        shadowOf(device).setGattConnectionInterceptor(::accept)
        peripheral.notify = { characteristic, value ->
            connection?.let { (gatt, app) -> app.onCharacteristicChanged(gatt, characteristic, value) }
        }
        deviceThread = DeviceThread(peripheral.tickMs, { while (true) (fromPhone.poll() ?: break)() }, peripheral::tick)
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        shadow.addDiscoverableService(peripheral.service)
        peripheral.service.characteristics.forEach(shadow::allowCharacteristicNotification)
        shadow.setGattCallback(PeripheralSide(app))
        connection = gatt to app
        Handler(Looper.getMainLooper()).post { shadow.notifyConnection(peripheral.address) }
    }

    /** The peripheral drops the connection (out of range, powered off). */
    fun dropConnection() {
        connection?.let { (gatt, _) -> shadowOf(gatt).notifyDisconnection(peripheral.address) }
    }

    override fun close() = deviceThread.close()

    private inner class PeripheralSide(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connection = null
                fromPhone.add { peripheral.subscribed = false }
            }
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            peripheral.mtu = mtu
            app.onMtuChanged(gatt, mtu, status)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            val value = descriptor.value.copyOf()
            fromPhone.add { peripheral.onSubscribe(value) }
            app.onDescriptorWrite(gatt, descriptor, status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val value = characteristic.value.copyOf()
            fromPhone.add { peripheral.onWrite(characteristic, value) }
            app.onCharacteristicWrite(gatt, characteristic, status)
        }
    }
}
