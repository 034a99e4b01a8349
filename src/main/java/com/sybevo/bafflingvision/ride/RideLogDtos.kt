/*
 * Converts live motor, heart-rate, navigation and auxiliary state into serializable DTOs and
 * defines the shared Json settings for ride log records. The mappers nest. AuxiliaryUiState.toDto
 * calls the heart-rate and navigation mappers, and MotorUiState.toDto runs each graph list through
 * GraphPoint.toDto, which widens value to Double, and the optional extended data through
 * ExtendedMotorData.toDto. Nullable inputs stay null.
 */
package com.sybevo.bafflingvision.ride

import com.sybevo.bafflingvision.graph.GraphPoint
import com.sybevo.bafflingvision.motor.BafangExtendedData
import com.sybevo.bafflingvision.motor.ExtendedMotorData
import com.sybevo.bafflingvision.motor.Tsdz8BmsData
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.HeartRateUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.turnbyturn.NavigationState

import kotlinx.serialization.json.Json

/** JSON configuration used for ride log records. */
val RideJson: Json = Json {
    // With encodeDefaults, properties equal to their defaults are still written, so every record
    // lists all its fields.
    encodeDefaults = true
    // Decoding skips JSON keys that no DTO property declares instead of throwing.
    ignoreUnknownKeys = true
    // Polymorphic values are tagged with a "type" key, so no subclass property may be named type.
    classDiscriminator = "type"
}

/*
 * Extension mappers converting the live telemetry types into their
 * serializable DTO counterparts.
 */
internal fun GraphPoint.toDto(): GraphPointDto = GraphPointDto(time = time, value = value.toDouble())

/**
 * Picks the DTO variant by runtime type, copying fields one to one: five for Bafang and ten for
 * Tsdz8.
 */
internal fun ExtendedMotorData.toDto(): ExtendedMotorDataDto = when (this) {
    is BafangExtendedData -> ExtendedMotorDataDto.Bafang(
        packVoltageMilliVolts = packVoltageMilliVolts,
        batteryCurrentMilliAmps = batteryCurrentMilliAmps,
        stateOfChargePercent = stateOfChargePercent,
        batteryTemperatureKelvin = batteryTemperatureKelvin,
        rangeFieldRaw = rangeFieldRaw
    )

    is Tsdz8BmsData -> ExtendedMotorDataDto.Tsdz8Bms(
        packVoltageMilliVolts = packVoltageMilliVolts,
        batteryCurrentMilliAmps = batteryCurrentMilliAmps,
        stateOfChargePercent = stateOfChargePercent,
        batteryTemperatureKelvin = batteryTemperatureKelvin,
        stateOfHealthPercent = stateOfHealthPercent,
        remainingMah = remainingMah,
        chargeCycles = chargeCycles,
        torqueDelta = torqueDelta,
        bmsConnected = bmsConnected,
        extensionLoadChannelRaw = extensionLoadChannelRaw
    )
}

/**
 * Scalars are copied unchanged, the seven graphs are mapped point by point, and a null extended
 * stays null.
 */
internal fun MotorUiState.toDto(): MotorUiStateDto = MotorUiStateDto(
    speed = speed,
    torque = torque,
    amps = amps,
    watts = watts,
    maxAmps = maxAmps,
    maxSpeed = maxSpeed,
    avgSpeed = avgSpeed,
    maxWatts = maxWatts,
    speedGraph = speedGraph.map { it.toDto() },
    ampsGraph = ampsGraph.map { it.toDto() },
    wattsGraph = wattsGraph.map { it.toDto() },
    torqueGraph = torqueGraph.map { it.toDto() },
    voltageGraph = voltageGraph.map { it.toDto() },
    socGraph = socGraph.map { it.toDto() },
    temperatureGraph = temperatureGraph.map { it.toDto() },
    assistLevel = assistLevel,
    tripDistance = tripDistance,
    totalDistance = totalDistance,
    totalAmpHours = totalAmpHours,
    isControllerAwake = isControllerAwake,
    isMotorActive = isMotorActive,
    isWalkModeActive = isWalkModeActive,
    isEcoMode = isEcoMode,
    battery = battery,
    batteryVoltageMilliVolts = batteryVoltageMilliVolts,
    extended = extended?.toDto(),
    faultCode = faultCode,
    timeStamp = timeStamp
)

/**
 * The bpm value is copied and the graph is mapped point by point.
 */
internal fun HeartRateUiState.toDto(): HeartRateUiStateDto = HeartRateUiStateDto(
    bpm = bpm,
    graph = graph.map { it.toDto() }
)

/**
 * The kind is stored as its name string, so renaming a constant changes what gets recorded.
 */
internal fun NavigationState.toDto(): NavigationStateDto = NavigationStateDto(
    maneuverText = maneuverText,
    distanceText = distanceText,
    etaText = etaText,
    kind = kind.name
)

/**
 * The heartRate is always mapped, while a null navigation stays null.
 */
internal fun AuxiliaryUiState.toDto(): AuxiliaryUiStateDto = AuxiliaryUiStateDto(
    heartRate = heartRate.toDto(),
    navigation = navigation?.toDto(),
    connectionError = connectionError
)
