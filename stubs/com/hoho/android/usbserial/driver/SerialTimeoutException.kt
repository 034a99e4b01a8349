/* Stand-in for usb-serial-for-android (see UsbSerialProber.kt): a write that timed out. */
package com.hoho.android.usbserial.driver

import java.io.InterruptedIOException

class SerialTimeoutException(message: String) : InterruptedIOException(message)
