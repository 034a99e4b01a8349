/* Stand-in for usb-serial-for-android (see UsbSerialProber.kt): one CDC-ACM serial port. */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class UsbSerialPort(
    val device: UsbDevice,
    private val controlInterface: UsbInterface,
    private val dataInterface: UsbInterface,
    private val readEndpoint: UsbEndpoint,
    private val writeEndpoint: UsbEndpoint,
) {
    private var connection: UsbDeviceConnection? = null
    private var request: UsbRequest? = null
    private val received = LinkedBlockingQueue<Byte>()

    @Volatile
    private var open = false

    /** Set when the read request fails while the port is open (the device is gone). */
    @Volatile
    private var readFailure: IOException? = null

    @Throws(IOException::class)
    fun open(connection: UsbDeviceConnection) {
        if (open) throw IOException("Already open")
        if (controlInterface != dataInterface && !connection.claimInterface(controlInterface, true)) {
            throw IOException("Could not claim control interface")
        }
        if (!connection.claimInterface(dataInterface, true)) throw IOException("Could not claim data interface")
        val inbound = UsbRequest()
        if (!inbound.initialize(connection, readEndpoint)) throw IOException("Could not open the read endpoint")
        this.connection = connection
        request = inbound
        open = true
        // Incoming bytes are collected by one thread, so read() can honour its timeout and return
        // what has arrived.
        Thread({ collect(connection, inbound) }, "usb-serial-read").apply { isDaemon = true }.start()
    }

    private fun collect(connection: UsbDeviceConnection, inbound: UsbRequest) {
        while (open) {
            val buffer = ByteBuffer.allocate(1)
            if (!inbound.queue(buffer, 1)) {
                if (open) readFailure = IOException("USB read request failed")
                return
            }
            if (connection.requestWait() !== inbound || !open) continue
            buffer.flip()
            while (buffer.hasRemaining()) received.put(buffer.get())
        }
    }

    /** Sets the line coding (CDC SET_LINE_CODING). */
    @Throws(IOException::class)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        // In this stub, any stop-bits value other than STOPBITS_1 throws IllegalArgumentException.
        // The library's CDC-ACM driver also accepts 1.5 and 2 stop bits.
        val conn = connection ?: throw IOException("Port not open")
        // CDC codes one stop bit as 0; the app asks for no other.
        require(stopBits == STOPBITS_1) { "Unsupported stop bits: $stopBits" }
        val coding = byteArrayOf(
            baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
            0, parity.toByte(), dataBits.toByte(),
        )
        val sent = conn.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, controlInterface.id, coding, coding.size, CONTROL_TIMEOUT_MS)
        if (sent < 0) throw IOException("SET_LINE_CODING failed")
    }

    /** Reads what has arrived into [dest], waiting up to [timeoutMs] for the first byte; 0 on timeout, an error if closed meanwhile. */
    @Throws(IOException::class)
    fun read(dest: ByteArray, timeoutMs: Int): Int {
        if (!open) throw IOException("Port not open")
        if (dest.isEmpty()) return 0
        readFailure?.let { if (received.isEmpty()) throw it }
        val first = (if (timeoutMs > 0) received.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) else received.take())
            ?: if (open) return 0 else throw IOException("Port closed during read")
        dest[0] = first
        var n = 1
        while (n < dest.size) dest[n++] = received.poll() ?: return n - 1
        return n
    }

    /** Writes all of [src] to the bulk OUT endpoint within [timeoutMs]. */
    @Throws(IOException::class)
    fun write(src: ByteArray, timeoutMs: Int) {
        val conn = connection ?: throw IOException("Port not open")
        var offset = 0
        while (offset < src.size) {
            val chunk = minOf(src.size - offset, writeEndpoint.maxPacketSize.takeIf { it > 0 } ?: src.size)
            val n = conn.bulkTransfer(writeEndpoint, src, offset, chunk, timeoutMs)
            if (n <= 0) {
                if (timeoutMs > 0) throw SerialTimeoutException("Write timed out after $offset bytes")
                throw IOException("Write failed after $offset bytes")
            }
            offset += n
        }
    }

    @Throws(IOException::class)
    fun close() {
        val conn = connection ?: throw IOException("Port not open")
        open = false
        readFailure = null
        request?.close()
        request = null
        conn.releaseInterface(dataInterface)
        if (controlInterface != dataInterface) conn.releaseInterface(controlInterface)
        conn.close()
        connection = null
        received.clear()
    }

    companion object {
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
        private const val REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21
        private const val SET_LINE_CODING = 0x20
        private const val CONTROL_TIMEOUT_MS = 5000
    }
}
