/*
 * additiveChecksum sums signed bytes over a range and keeps the low 8 bits, and toHexString
 * renders bytes as lowercase two-digit hex.
 */
package com.sybevo.bafflingvision.transport

fun additiveChecksum(data: ByteArray, offset: Int = 0, length: Int = data.size): Byte {
    var checksum = 0
    for (i in offset until offset + length) {
        checksum += data[i]
    }
    return checksum.toByte()
}

@OptIn(ExperimentalStdlibApi::class)
fun ByteArray.toHexString(): String = joinToString("") { it.toHexString() }
