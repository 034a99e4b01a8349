package com.sybevo.bafflingvision.bafang

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from stored data and then take these values. Enum fields
 * serialize by constant name, so renaming a constant breaks reading settings saved earlier.
 */
@Serializable
data class BafangSettings(
    val assistLevels: AssistLevels = AssistLevels.FIVE,
    val firmwareVariant: FirmwareVariant = FirmwareVariant.BBS_FW,
    val rangeFieldContent: RangeFieldContent = RangeFieldContent.NONE,
) {
    // Riding mode together with the byte value that represents it on the wire.
    enum class RideMode(val wireValue: Byte, val displayText: String) {
        ECO(0x02, "Eco"),
        SPORT(0x04, "Sport"),
    }

    // Number of assist levels available, with the highest selectable level.
    enum class AssistLevels(val maxLevel: Int, val displayText: String) {
        FIVE(5, "5"),
        NINE(9, "9"),
    }

    // Firmware running on the controller: open source bbs-fw or stock Bafang.
    enum class FirmwareVariant(val displayText: String) {
        BBS_FW("bbs-fw (open source)"),
        STOCK("Stock Bafang")
    }

    // What the range field displays: not used, temperature, or power.
    enum class RangeFieldContent(val displayText: String) {
        NONE("Not used"),
        TEMPERATURE("Temperature"),
        POWER("Power")
    }
}
