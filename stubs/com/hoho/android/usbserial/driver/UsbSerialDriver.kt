/* Stand-in for usb-serial-for-android (see UsbSerialProber.kt): a device and its serial ports. */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

class UsbSerialDriver(val device: UsbDevice, val ports: List<UsbSerialPort>)
