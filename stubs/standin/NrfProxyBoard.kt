/*
 * Stand-in device (no BLE board is here): the "nrfProxy" Bluetooth LE board, a Nordic UART
 * Service bridge to a motor controller's serial line, as transport/BleSerialLink and
 * transport/BleDeviceScanner expect it: it advertises its name and the manufacturer data 0xFFFF
 * "NP"; writes to the RX characteristic go to the [controller]; the controller's bytes go out as
 * TX notifications of at most MTU - 3 bytes while the phone is subscribed. See BlePeripheral.
 */
package standin

import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID

class NrfProxyBoard(
    val controller: MotorController,
    address: String,
    name: String = "nrfProxy-BV",
) : BlePeripheral(address, name) {
    private val rx = BluetoothGattCharacteristic(
        RX,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
    )
    private val tx = notifying(TX)

    override val service = primary(SERVICE, rx, tx)

    override val advertisement =
        ad(AD_FLAGS, FLAGS_LE_ONLY) + ad(AD_NAME, *name.toByteArray()) +
            ad(AD_MANUFACTURER, 0xFF.toByte(), 0xFF.toByte(), 'N'.code.toByte(), 'P'.code.toByte())

    init {
        controller.output = { bytes ->
            if (subscribed) bytes.asList().chunked(mtu - 3).forEach { notify(tx, it.toByteArray()) }
        }
    }

    override fun onWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        if (characteristic.uuid == RX) controller.receive(value)
    }

    override fun tick() = controller.tick()

    private companion object {
        val SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val RX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val TX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    }
}
