/*
 * Stand-in for the usb-serial-for-android library (no registry here serves it): a small working
 * replacement with only the members the app calls. It drives a CDC-ACM serial device over
 * Android's own UsbDeviceConnection: bulk OUT transfers for writes, UsbRequest on the bulk IN
 * endpoint for reads, SET_LINE_CODING for the baud rate. It runs on Robolectric's USB shadows.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/** Finds the attached devices that carry a serial port: one with a bulk IN and a bulk OUT endpoint. */
class UsbSerialProber {
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.mapNotNull { probeDevice(it) }

    fun probeDevice(device: UsbDevice): UsbSerialDriver? {
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            val endpoints = (0 until intf.endpointCount).map { intf.getEndpoint(it) }
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            val input = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
            val output = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
            if (input != null && output != null) {
                val control = (0 until device.interfaceCount).map { device.getInterface(it) }
                    .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM } ?: intf
                return UsbSerialDriver(device, listOf(UsbSerialPort(device, control, intf, input, output)))
            }
        }
        return null
    }

    companion object {
        private val default = UsbSerialProber()

        @JvmStatic
        fun getDefaultProber(): UsbSerialProber = default
    }
}
