/*
 * Stand-in device (no Bluetooth LE devices are here): the part common to the BLE peripheral
 * stand-ins NrfProxyBoard and HeartRateStrap. A peripheral has an address, the advertising data
 * it broadcasts, and one GATT [service]. Whatever carries the radio hands it the phone's writes
 * ([onWrite]), the phone's notification subscription ([onSubscribe]) and the negotiated MTU, calls
 * [tick] every [tickMs] ms as its clock, and delivers what the peripheral sends through [notify].
 */
package standin

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.util.UUID

abstract class BlePeripheral(val address: String, val name: String) {
    abstract val service: BluetoothGattService

    /** Advertising data: AD structures of [length][type][data]. */
    abstract val advertisement: ByteArray

    open val tickMs = MotorController.TICK_MS

    @Volatile var mtu = 23

    /** True while the phone has notifications enabled. */
    @Volatile var subscribed = false

    /** Where notifications go: characteristic and value. */
    @Volatile var notify: (BluetoothGattCharacteristic, ByteArray) -> Unit = { _, _ -> }

    open fun onWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray) {}

    /** The phone wrote the client characteristic configuration descriptor. */
    fun onSubscribe(value: ByteArray) {
        subscribed = value.isNotEmpty() && value[0].toInt() and 0x01 != 0
    }

    open fun tick() {}

    protected companion object {
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        fun notifying(uuid: UUID) =
            BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
                addDescriptor(
                    BluetoothGattDescriptor(
                        CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
                    ),
                )
            }

        fun primary(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                characteristics.forEach { addCharacteristic(it) }
            }

        /** One AD structure. */
        fun ad(type: Int, vararg data: Byte) = byteArrayOf((data.size + 1).toByte(), type.toByte()) + data

        const val AD_FLAGS = 0x01
        const val AD_SERVICE_UUIDS_16 = 0x03
        const val AD_NAME = 0x09
        const val AD_MANUFACTURER = 0xFF

        /** LE general discoverable, BR/EDR not supported. */
        const val FLAGS_LE_ONLY: Byte = 0x06
    }
}
