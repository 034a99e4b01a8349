package com.sybevo.bafflingvision.bafang

/**
 * A motor controller's firmware descriptor, parsed from the
 * [BafangConfigProtocol.OPCODE_READ_VERSION] response.
 */
data class BafangFirmwareInfo(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val configVersion: Int,
    val controllerType: Int,
) {
    /** Human-readable `major.minor.patch`. */
    val versionString: String get() = "$major.$minor.$patch"

    /** True when [configVersion] equals [BafangConfigProtocol.SUPPORTED_CONFIG_VERSION]. */
    val isConfigVersionSupported: Boolean
        get() = configVersion == BafangConfigProtocol.SUPPORTED_CONFIG_VERSION
}
