/*
 * Keeps the motor's assist level, power cap, speed cap and wheel circumference in step with the
 * stored user preferences. On construction it launches a coroutine on a one-at-a-time IO
 * dispatcher, under a supervisor job tied to the parent scope. That coroutine applies the first
 * preferences snapshot as startup values, then sends each later update through
 * updateMotorSettings. Setting restrictedMode reapplies the cached preferences so the eco limits
 * take effect at once. destroy cancels the job, which stops collection.
 */
package com.sybevo.bafflingvision.motor

import android.util.Log
import com.sybevo.bafflingvision.motor.enums.MotorProfileType
import com.sybevo.bafflingvision.preferences.PreferencesRepositoryInterface
import com.sybevo.bafflingvision.preferences.UserPreferences
import com.sybevo.bafflingvision.transport.SerialLink
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.flow.first
import kotlin.math.PI

abstract class MotorCommunicatorBaseWithSetup(
    link: SerialLink,
    protected val preferences: PreferencesRepositoryInterface,
    parentScope: CoroutineScope,
) : MotorCommunicatorBase(link) {

    protected val scope: CoroutineScope
    private val job: CompletableJob
    /**
     * limitedParallelism(1) runs work on this dispatcher one coroutine at a time, so preference
     * updates never apply concurrently.
     */
    protected val ioDispatcher: CoroutineDispatcher =
        Dispatchers.IO.limitedParallelism(1)

    @Volatile
    internal var latestPreferences: UserPreferences? = null
    @Volatile
    protected var isRestricted = false

    @Volatile
    protected var assistLevelBacking: Int = 1

    @Volatile
    protected var maxPower = 0 // [0, 1000]
        set(value) {
            field = value.coerceIn(0, 1000)
        }

    @Volatile
    protected var maxSpeed = 0 // [0, 99]
        set(value) {
            // Values below 15 become 0, values of 100 or more become 99, and the rest pass
            // through: 10 gives 0, 120 gives 99, 25 gives 25.
            field = when{
                value < 15 -> 0
                value >= 100 -> 99
                else -> value
            }
        }

    @Volatile
    protected var motorProfiles: Map<MotorProfileType, MotorProfile> = emptyMap()

    protected var currentProfile = MotorProfileType.STANDARD

    @Volatile
    protected var wheelSize = 15.0
        set(value){
            // Sizes outside 15–32 and repeated values are ignored, so the circumference is
            // recomputed only on a real change.
            if (value !in 15.0..32.0) return
            if (value == field) return
            field = value
            wheelCircumferenceCm = getCircumferenceCm(field)
        }

    @Volatile
    protected var wheelCircumferenceCm = 0.0

    init {
        // As a child of the parent's job it is cancelled along with the parent, and being a
        // supervisor, one failing child does not cancel the others.
        job = SupervisorJob(parentScope.coroutineContext[Job])
        scope = parentScope + job + ioDispatcher

        // The field's initial value never runs the setter, so the circumference must be computed
        // here.
        wheelCircumferenceCm = getCircumferenceCm(wheelSize)

        scope.launch {
            preferences.userPreferences.first().also {
                latestPreferences = it
                assistLevel = it.startupAssistLevel
                isRestricted = it.startupRestricted
                currentProfile = it.startupProfile
                maxSpeed = if (it.startupRestricted) it.ecoMaxSpeed
                else it.profiles[it.startupProfile]?.maxSpeed ?: 0
                Log.d(TAG, "Motor initialized with settings $it")
            }

            // Listen for settings changes and update caches
            preferences.userPreferences.collect {
                latestPreferences = it
                updateMotorSettings(it)
            }
        }
    }

    protected fun updateMotorSettings(settings: UserPreferences) {
        wheelSize = settings.wheelSize
        motorProfiles = settings.profiles
        if (isRestricted) {
            maxPower = settings.ecoMaxPower
            maxSpeed = settings.ecoMaxSpeed
            return
        }
        // If the current profile is missing from the map, maxPower and maxSpeed keep their
        // previous values.
        val profile = settings.profiles[currentProfile] ?: return
        // A disabled limit is stored as 0.
        maxPower = if (profile.maxPowerEnabled) profile.maxPower else 0
        maxSpeed = if (profile.maxSpeedEnabled) profile.maxSpeed else 0
    }

    override var restrictedMode: Boolean
        get() = isRestricted
        set(enabled) {
            isRestricted = enabled
            latestPreferences?.let { updateMotorSettings(it) }
        }

    override fun destroy() {
        job.cancel()
    }

    /**
     * A 26-inch wheel gives 26 × 2.54 × π ≈ 207.5 cm.
     */
    fun getCircumferenceCm(wheelSize: Double) = wheelSize * INCHES_TO_CM * PI

    companion object{
        private const val INCHES_TO_CM = 2.54

        private const val TAG = "MotorCommunicatorBase"
    }
}
