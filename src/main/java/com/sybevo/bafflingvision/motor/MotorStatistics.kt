/*
 * Turns a stream of UI events into throttled motor UI states while keeping trip statistics. Events
 * other than motor data pass straight through. Motor samples are buffered until at least
 * MESSAGE_DELAY ms have passed since the last emit; then they are averaged, used to update
 * distance, amp-hours, moving time and maxima, added to seven graph windows, and emitted as
 * UiData. Two collectors started at construction supply the battery voltage, the startup profile
 * maxima and a one-time lifetime distance baseline, and they write to the same fields the flow
 * reads.
 */
package com.sybevo.bafflingvision.motor

import com.sybevo.bafflingvision.graph.GraphWindow
import com.sybevo.bafflingvision.motor.enums.MotorProfileType
import com.sybevo.bafflingvision.preferences.UserPreferences
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.state.UiState
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/**
 * The clock is injectable so timing can be controlled, and onPersistClockReset runs each time
 * motorUiFlow starts collecting.
 */
class MotorStatistics(
    preferencesFlow: Flow<UserPreferences>,
    lifetimeBaselineFlow: Flow<Double?>,
    private val scope: CoroutineScope,
    private val clock: () -> Long = System::currentTimeMillis,
    private val onTotalDistance: (totalDistance: Double) -> Unit = {},
    private val onPersistClockReset: () -> Unit = {},
) {

    // One buffered sample; torque is an Int, so its average is truncated by integer division.
    private data class AverageData(val amps: Double = 0.0, val speed: Double = 0.0, val torque: Int = 0)

    @Volatile
    private var tripDistance: Double = 0.0
    private var totalAmpHours: Double = 0.0
    private var maxSpeed: Double = 0.0
    private var maxAmps: Double = 0.0
    private var maxWatts: Double = 0.0
    // Zero means no sample has been integrated yet, so the first call to updateTotalDistance only
    // records a timestamp.
    private var lastUpdateTime: Long = 0L
    // Counts only intervals in which speed was above zero, so stopped time does not lower
    // avgSpeed.
    private var movingTimeMs: Long = 0L
    @Volatile
    private var initialDistance: Double = 0.0
    @Volatile
    private var initialDistanceLoaded: Boolean = false

    // Fallback pack voltage for watts when a sample reports no voltage; it is overwritten from
    // preferences.
    private var motorVoltage = 48

    init {
        scope.launch {
            preferencesFlow.collect { prefs ->
                motorVoltage = prefs.batteryVoltage
                // Falls back to the STANDARD profile, then to a default MotorProfile, when the
                // chosen startup profile is absent.
                val startup = prefs.profiles[prefs.startupProfile]
                    ?: prefs.profiles[MotorProfileType.STANDARD]
                    ?: MotorProfile()
                // Maxima start at the profile limits and are only ever raised, so switching to a
                // lower profile keeps the higher values.
                maxSpeed = maxOf(maxSpeed, startup.maxSpeed.toDouble())
                maxWatts = maxOf(maxWatts, startup.maxPower.toDouble())
            }
        }

        scope.launch {
            lifetimeBaselineFlow.collect { total ->
                if (total != null && !initialDistanceLoaded) {
                    initialDistance = total
                    initialDistanceLoaded = true
                }
            }
        }
    }

    private val totalDistance
        get() = tripDistance + initialDistance

    // For example, 0.5 distance over 1_800_000 ms of moving time is 0.5 / 0.5 h = 1.0 per hour.
    private val avgSpeed get() =
        if (movingTimeMs > 0) tripDistance / (movingTimeMs / 3_600_000.0) else 0.0

    private val speedGraph: GraphWindow
    private val ampsGraph: GraphWindow
    private val torqueGraph: GraphWindow
    private val wattsGraph: GraphWindow
    private val voltageGraph: GraphWindow
    private val socGraph: GraphWindow
    private val temperatureGraph: GraphWindow

    init {
        // All graphs share a single start time.
        val startTime = clock()
        speedGraph = GraphWindow(MESSAGE_DELAY.toLong(), startTime)
        ampsGraph = GraphWindow(MESSAGE_DELAY.toLong(), startTime)
        torqueGraph = GraphWindow(MESSAGE_DELAY.toLong(), startTime)
        wattsGraph = GraphWindow(MESSAGE_DELAY.toLong(), startTime)
        voltageGraph = GraphWindow(MESSAGE_DELAY.toLong(), startTime)
        socGraph = GraphWindow(MESSAGE_DELAY.toLong(), startTime)
        temperatureGraph = GraphWindow(MESSAGE_DELAY.toLong(), startTime)
    }

    // Called only with a non-empty buffer; with an empty list, the Int torque sum would be divided
    // by zero.
    private fun average(dataList: Iterable<AverageData>): AverageData {
        var totalAmps = 0.0
        var totalSpeed = 0.0
        var totalTorque = 0
        var count = 0

        dataList.forEach { data ->
            totalAmps += data.amps
            totalSpeed += data.speed
            totalTorque += data.torque
            count++
        }

        return AverageData(
            amps = totalAmps / count,
            speed = totalSpeed / count,
            torque = totalTorque / count
        )
    }

    fun motorUiFlow(motorUpdateFlow: Flow<UiState>): Flow<UiState> = flow {
        // The buffer and last emit time are local, so each collector of the returned flow
        // throttles on its own.
        val buffer = mutableListOf<AverageData>()
        var lastEmitTime = clock()
        onPersistClockReset()

        motorUpdateFlow.collect { event ->

            if (event !is UiState.MotorData) {
                emit(event)   // pass other states through unchanged
                return@collect
            }

            val data = event.motorData

            buffer += AverageData(
                amps = data.amps,
                speed = data.speed,
                torque = data.torque
            )

            val currentTime = clock()
            // MESSAGE_DELAY is 250 ms, so at most about four states are emitted per second;
            // samples arriving in between only feed the average.
            if ((currentTime - lastEmitTime) >= MESSAGE_DELAY && buffer.isNotEmpty()) {
                val avg = average(buffer)
                buffer.clear()

                // Integration uses the latest sample's timestamp, speed and amps rather than the
                // averages.
                updateTotalDistance(data.timeStamp, data.speed, data.amps)
                maxSpeed = maxOf(maxSpeed, avg.speed)
                maxAmps = maxOf(maxAmps, avg.amps)
                // Converts millivolts to volts, so 52_000 mV gives 52.0 V; zero or negative
                // readings use motorVoltage instead.
                val voltage = if (data.batteryVoltageMilliVolts > 0) data.batteryVoltageMilliVolts / 1000.0 else motorVoltage.toDouble()
                val watts = avg.amps * voltage
                maxWatts = maxOf(maxWatts, watts)

                speedGraph.add(currentTime, avg.speed)
                wattsGraph.add(currentTime, watts)
                ampsGraph.add(currentTime, avg.amps)
                torqueGraph.add(currentTime, avg.torque)
                // Unlike the watts calculation, the voltage graph plots 0 when no voltage is
                // reported.
                voltageGraph.add(currentTime, data.batteryVoltageMilliVolts / 1000.0)
            // Without extended data, the SOC graph records 0 and the temperature graph 0.0.
            val soc = data.extended?.stateOfChargePercent ?: 0
            socGraph.add(currentTime, soc)
            // Kelvin to Celsius, so 298.15 K becomes 25.0.
            val tempC = data.extended?.batteryTemperatureKelvin?.let { it - 273.15 } ?: 0.0
            temperatureGraph.add(currentTime, tempC)

                emit(
                    UiState.UiData(
                        MotorUiState(
                        speed = data.speed,
                        torque = avg.torque,
                        amps = roundToPointOne(data.amps),
                        watts = watts,
                        maxAmps = maxAmps,
                        maxSpeed = maxSpeed,
                        avgSpeed = roundToPointOne(avgSpeed),
                        maxWatts = maxWatts,
                        speedGraph = speedGraph.snapshot(),
                        ampsGraph = ampsGraph.snapshot(),
                        wattsGraph = wattsGraph.snapshot(),
                        torqueGraph = torqueGraph.snapshot(),
                        voltageGraph = voltageGraph.snapshot(),
                        socGraph = socGraph.snapshot(),
                        temperatureGraph = temperatureGraph.snapshot(),
                        assistLevel = data.assistLevel,

                        tripDistance = roundToPointOne(tripDistance),
                        totalDistance = roundToPointOne(totalDistance),
                        totalAmpHours = roundToPointOne(totalAmpHours),

                        isControllerAwake = data.isControllerAwake,
                        isMotorActive = data.isMotorActive,
                        isWalkModeActive = data.isWalkModeActive,
                        isEcoMode = data.isEcoMode,

                        battery = data.battery,
                        batteryVoltageMilliVolts = data.batteryVoltageMilliVolts,
                        extended = data.extended,
                        faultCode = data.faultCode
                    )
                )
                )

                // Reset only when a state is emitted, so the throttle window runs from the last
                // emission.
                lastEmitTime = currentTime
                // The total is withheld until the baseline has loaded, so a total without the
                // lifetime distance is never reported.
                if (initialDistanceLoaded) {
                    onTotalDistance(totalDistance)
                }
            }
        }
    }

    /**
     * Rounds [value] to one decimal place.
     */
    private fun roundToPointOne(value: Double): Double =
        (value * 10.0).roundToInt() / 10.0

    // The interval is clamped to 0–1000 ms, so a 5 s gap counts as 1 s and a timestamp that goes
    // backwards adds nothing. At speed 36 for 1000 ms, 36 × 1 / 3600 adds 0.01 to tripDistance.
    private fun updateTotalDistance(timeStamp: Long, speed: Double, amps: Double) {
        if (lastUpdateTime != 0L) {
            val rawDeltaMs = timeStamp - lastUpdateTime
            val deltaMs = rawDeltaMs.coerceIn(0L, MAX_INTEGRATION_INTERVAL_MS)
            val deltaSec = deltaMs / 1000.0

            val distance = speed * deltaSec / 3600.0
            tripDistance += distance

            val ampHours = amps * deltaSec / 3600.0
            totalAmpHours += ampHours

            if (speed > 0) {
                movingTimeMs += deltaMs
            }
        }
        lastUpdateTime = timeStamp
    }

    companion object {
        private const val MESSAGES_PER_SECOND = 4
        /**
         * Equals 1000 / 4 = 250 ms, which is both the emit throttle and the graph window interval.
         */
        private const val MESSAGE_DELAY = 1000 / MESSAGES_PER_SECOND
        private const val MAX_INTEGRATION_INTERVAL_MS = 1000L
    }
}
