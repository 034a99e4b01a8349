/*
 * Stand-in device (no chest strap is here): a Bluetooth LE heart-rate strap, the far end of
 * heartrate/HeartRateMonitor and of transport/BleDeviceScanner's heart-rate profile. It advertises
 * the Heart Rate service 0x180D and, while the phone is subscribed, notifies the Heart Rate
 * Measurement characteristic 0x2A37 once a second with the simulated [bpm]. See BlePeripheral.
 */
package standin

import java.util.UUID

class HeartRateStrap(address: String, name: String = "HRM-Dual") : BlePeripheral(address, name) {
    @Volatile var bpm = 72

    private val measurement = notifying(MEASUREMENT)

    override val service = primary(SERVICE, measurement)

    override val advertisement =
        ad(AD_FLAGS, FLAGS_LE_ONLY) + ad(AD_SERVICE_UUIDS_16, 0x0D, 0x18) + ad(AD_NAME, *name.toByteArray())

    override val tickMs = 1_000L

    override fun tick() {
        if (!subscribed) return
        // Flags bit 0 selects a 16-bit value, little-endian.
        val value = if (bpm > 0xFF) byteArrayOf(1, bpm.toByte(), (bpm shr 8).toByte()) else byteArrayOf(0, bpm.toByte())
        notify(measurement, value)
    }

    private companion object {
        val SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val MEASUREMENT: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
    }
}
