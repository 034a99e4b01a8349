/*
 * A foreground Android service that owns the app's single motor connection and hands it to bound
 * clients. One collector watches the user preferences, and whenever the motor type, connection
 * type or BLE device address changes it tears down the current motor object. It then builds a new
 * protocol handler over a BLE or USB serial link at that protocol's baud rate. The handle members
 * forward to the motor held in a StateFlow and return defaults or error results when there is
 * none, while a second collector turns the motor state into an ongoing notification once the
 * service is in the foreground. Quitting from the notification, or removing the task, flushes
 * statistics, tears down the link and stops the service, and onDestroy then kills the process.
 */
package com.sybevo.bafflingvision.motor

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.usb.UsbManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.sybevo.bafflingvision.BafflingVisionApplication
import com.sybevo.bafflingvision.MainNavigationActivity
import com.sybevo.bafflingvision.R
import com.sybevo.bafflingvision.motor.config.MotorConfig
import com.sybevo.bafflingvision.motor.config.MotorConfigReadResult
import com.sybevo.bafflingvision.motor.config.MotorConfigWriteResult
import com.sybevo.bafflingvision.motor.enums.ConnectionType
import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.preferences.PreferencesRepository
import com.sybevo.bafflingvision.preferences.UserPreferences
import com.sybevo.bafflingvision.state.UiState
import com.sybevo.bafflingvision.bafang.BafangMotorUART
import com.sybevo.bafflingvision.tongsheng.TongshengFactoryMotorUARTBase
import com.sybevo.bafflingvision.tongsheng.TongshengTsdz2MotorUART
import com.sybevo.bafflingvision.tongsheng.TongshengTsdz8MotorUART
import com.sybevo.bafflingvision.tongsheng.osf.TongshengOSFMotorUART
import com.sybevo.bafflingvision.transport.BleSerialLink
import com.sybevo.bafflingvision.transport.ProtocolDebugCapture
import com.sybevo.bafflingvision.transport.SerialLink
import com.sybevo.bafflingvision.transport.UsbSerialLink
import java.io.File
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

class MotorService : LifecycleService(), MotorServiceHandle {
    inner class LocalBinder : Binder() {
        fun getService(): MotorService = this@MotorService
    }

    /**
     * Holds the current protocol handler. It is null until the first preferences emission builds
     * one, stays null while no motor type is selected, and is set back to null by shutdown.
     */
    private val _motor = MutableStateFlow<MotorCommunicationInterface?>(null)

    private val binder = LocalBinder()
    /**
     * Set to true only in onStartCommand after startForeground, and cleared first thing in
     * shutdown, so the notification collector posts updates only while the service is in the
     * foreground.
     */
    private var isForeground = false

    // A cached copy of the motor type so that we can detect when it changes
    private var motorType: MotorType? = null

    // A cached copy of the connection type so that we can detect when it changes
    @Volatile
    private var connectionType: ConnectionType? = null

    // A cached copy of the bluetooth device address so that we can detect when it changes
    private var bleDeviceAddress: String? = null

    private val notificationManager: NotificationManager by lazy {
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    @Volatile
    private var displayUnit: DisplayUnit = DisplayUnit.METRIC

    private val preferencesRepository: PreferencesRepository by lazy {
        (applicationContext as BafflingVisionApplication).preferencesRepository
    }

    private val motorRepository: MotorRepository by lazy {
        (applicationContext as BafflingVisionApplication).motorRepository
    }

    /**
     * Kept as a Lazy object so closeProtocolDebugCapture can check isInitialized and avoid
     * creating a capture only to close it. The directory falls back to internal filesDir when
     * external storage returns null, and the callback turns the capture preference off from the
     * service's lifecycle scope.
     */
    private val protocolDebugCaptureLazy = lazy {
        val captureDirectory = File(getExternalFilesDir(null) ?: filesDir, "serial-capture").apply {
            mkdirs()
        }
        ProtocolDebugCapture(captureDirectory) {
            lifecycleScope.launch {
                preferencesRepository.setProtocolDebugCaptureEnabled(false)
            }
        }
    }

    private val protocolDebugCapture: ProtocolDebugCapture by protocolDebugCaptureLazy

    companion object {
        /**
         * Caps how long shutdown blocks while waiting for the odometer flush.
         */
        private const val DISTANCE_FLUSH_TIMEOUT_MS = 1000L
        const val ACTION_QUIT = "com.sybevo.bafflingvision.action.QUIT"

        /**
         * The same id is used by startForeground, notify and cancel, so all of them address one
         * notification.
         */
        private const val NOTIFICATION_ID = 1
        private const val NOTIFICATION_CHANNEL_ID = "motor_status"
        private const val NOTIFICATION_UPDATE_INTERVAL_MS = 1000L
        private const val PROCESS_KILL_DELAY_MS = 500L
    }

    /**
     * flatMapLatest stops collecting the old motor's state as soon as a new motor is assigned, and
     * emits ServiceNotStarted while no motor exists.
     */
    override val motorState = _motor.flatMapLatest { it?.motorState ?: flowOf(UiState.ServiceNotStarted) }

    private val motor
        get() = _motor.value

    /**
     * The elvis to Unit turns both calls into no-ops when no motor is connected.
     */
    override fun disconnect() = motor?.disconnect() ?: Unit

    override fun connect() = motor?.connect() ?: Unit

    /**
     * These properties read as false or 0 without a motor, and their setters drop the value, so
     * anything set before a motor is built is not remembered.
     */
    override var walkMode: Boolean
        get() = motor?.walkMode ?: false
        set(value) {
            motor?.walkMode = value
        }

    override var restrictedMode: Boolean
        get() = motor?.restrictedMode ?: false
        set(value) {
            motor?.restrictedMode = value
        }

    override var lights: Boolean
        get() = motor?.lights ?: false
        set(value) {
            motor?.lights = value
        }

    override var assistLevel: Int
        get() = motor?.assistLevel ?: 0
        set(value) {
            motor?.assistLevel = value
        }

    /**
     * Returns an Error result instead of throwing when no controller exists.
     */
    override suspend fun readMotorConfig(): MotorConfigReadResult =
        motor?.readMotorConfig() ?: MotorConfigReadResult.Error("No controller connected")

    override suspend fun writeMotorConfig(config: MotorConfig): MotorConfigWriteResult =
        motor?.writeMotorConfig(config) ?: MotorConfigWriteResult.Error("No controller connected")

    override fun startMonitoring() = motor?.startMonitoring() ?: Unit

    override fun stopMonitoring() = motor?.stopMonitoring() ?: Unit

    override fun onCreate() {
        super.onCreate()

        // Refresh the notification with the latest motor state, at most once per update interval.
        createNotificationChannel()
        // Because of conflate, only the newest state is kept while delay suspends, so notify runs
        // at most once per second and intermediate states are skipped. When the service is not in
        // the foreground, there is no delay and states are simply consumed.
        lifecycleScope.launch {
            motorState.conflate().collect { state ->
                if (isForeground) {
                    notificationManager.notify(
                        NOTIFICATION_ID,
                        buildNotification(statusText(state)),
                    )
                    delay(NOTIFICATION_UPDATE_INTERVAL_MS.milliseconds)
                }
            }
        }

        // Watch the preferences and rebuild the motor link when the motor type, connection type or device changes
        lifecycleScope.launch {
            preferencesRepository.userPreferences.collect { prefs ->
                displayUnit = prefs.displayUnit

                // Touching protocolDebugCapture here creates it on the first preferences emission,
                // even when capture is disabled.
                protocolDebugCapture.updateConfig(
                    prefs.protocolDebugCaptureEnabled,
                    prefs.protocolDebugCaptureSeconds,
                    prefs.motorType.displayValue,
                    prefs.batteryVoltage,
                )

                // On the first emission the cached connectionType is null, while
                // prefs.connectionType is passed to buildLink as non-null, so this condition holds
                // and a motor is built.
                if (prefs.motorType != motorType || prefs.connectionType != connectionType || prefs.bleDeviceAddress != bleDeviceAddress) {
                    // The old handler is stopped, disconnected and destroyed before its
                    // replacement is created, so its link is released before a new one is opened.
                    _motor.value?.stopMonitoring()
                    _motor.value?.disconnect()
                    _motor.value?.destroy()
                    // The cache is updated before the new motor is built, so the notification
                    // title and transportName already reflect the new selection.
                    this@MotorService.motorType = prefs.motorType
                    this@MotorService.connectionType = prefs.connectionType
                    this@MotorService.bleDeviceAddress = prefs.bleDeviceAddress

                    Log.d(
                        "MotorService",
                        "Loading motorType ${this@MotorService.motorType} over ${this@MotorService.connectionType}",
                    )
                    // Both factory types use the shared factory baud, and the three OSF variants
                    // share one class. A null motor type leaves _motor null, so motorState reports
                    // ServiceNotStarted.
                    _motor.value =
                        when (this@MotorService.motorType) {
                            MotorType.TSD_FACTORY_Z8 ->
                                TongshengTsdz8MotorUART(
                                    buildLink(prefs.connectionType, prefs, TongshengFactoryMotorUARTBase.BAUD),
                                    preferencesRepository,
                                    lifecycleScope,
                                )

                            MotorType.TSD_FACTORY_Z2 ->
                                TongshengTsdz2MotorUART(
                                    buildLink(prefs.connectionType, prefs, TongshengFactoryMotorUARTBase.BAUD),
                                    preferencesRepository,
                                    lifecycleScope,
                                )

                            MotorType.TSD_TSDZ8_OSF, MotorType.TSD_TSDZ2_36V_OSF, MotorType.TSD_TSDZ2_48V_OSF ->
                                TongshengOSFMotorUART(
                                    buildLink(prefs.connectionType, prefs, TongshengOSFMotorUART.BAUD),
                                    preferencesRepository,
                                    lifecycleScope,
                                )

                            MotorType.BAFANG ->
                                BafangMotorUART(
                                    buildLink(prefs.connectionType, prefs, BafangMotorUART.BAUD),
                                    preferencesRepository,
                                    lifecycleScope,
                                )

                            null -> null
                        }
                }
            }
        }
    }

    /**
     * baudRate reaches only UsbSerialLink, because the BLE link is built from the device address
     * and name. Both links share the same debug capture.
     */
    private fun buildLink(
        connectionType: ConnectionType,
        prefs: UserPreferences,
        baudRate: Int,
    ): SerialLink =
        when (connectionType) {
            ConnectionType.BLUETOOTH_LE ->
                BleSerialLink(
                    context = applicationContext,
                    deviceAddress = prefs.bleDeviceAddress,
                    deviceName = prefs.bleDeviceName,
                    protocolDebugCapture = protocolDebugCapture,
                )

            ConnectionType.USB ->
                UsbSerialLink(
                    usbManager = applicationContext.getSystemService(USB_SERVICE) as UsbManager,
                    context = applicationContext,
                    baud = baudRate,
                    protocolDebugCapture = protocolDebugCapture,
                )
        }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // LifecycleService needs this super call to dispatch its lifecycle events.
        super.onStartCommand(intent, flags, startId)

        // Sent by the notification's Quit action. It finishes every app task, shuts down, and
        // returns START_NOT_STICKY so the system does not restart the service.
        if (intent?.action == ACTION_QUIT) {
            // Finish all of the app's tasks before shutting down
            val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            activityManager.appTasks.forEach { task ->
                task.finishAndRemoveTask()
            }

            shutdown()
            return START_NOT_STICKY
        }

        // Every non-quit start re-posts the notification with the placeholder text, declared as a
        // connected-device foreground service.
        startForeground(
            NOTIFICATION_ID,
            buildNotification("Waiting for motor data"),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        )
        isForeground = true

        return START_NOT_STICKY
    }

    /**
     * super.onBind is required by LifecycleService. The LocalBinder gives in-process clients a
     * direct reference to this service.
     */
    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return binder
    }

    /**
     * Swiping the app out of recents runs the same teardown as Quit.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

        shutdown()
    }

    /**
     * Clearing isForeground first stops the notification collector from re-posting after the
     * cancel below.
     */
    private fun shutdown() {
        isForeground = false

        // Best-effort flush of the odometer statistics before tearing the link down, with the
        // wait capped at DISTANCE_FLUSH_TIMEOUT_MS.
        runCatching { runBlocking { withTimeout(DISTANCE_FLUSH_TIMEOUT_MS) { motorRepository.flushStatistics() } } }
            .onFailure {
                Log.w(
                    "MotorService",
                    "Odometer flush on shutdown failed or timed out",
                    it,
                )
            }

        motor?.stopMonitoring()
        motor?.disconnect()
        motor?.destroy()
        // Clearing the motor switches motorState to ServiceNotStarted, and it turns the repeated
        // teardown calls in onDestroy into no-ops.
        _motor.value = null
        closeProtocolDebugCapture()
        stopForeground(STOP_FOREGROUND_REMOVE)
        notificationManager.cancel(NOTIFICATION_ID)
        stopSelf()
    }

    /**
     * Called in onCreate before any notify. The channel uses default importance but has no sound,
     * no vibration and no badge.
     */
    private fun createNotificationChannel() {
        val channel =
            NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Motor status",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Live motor status while connected"
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            }
        notificationManager.createNotificationChannel(channel)
    }

    private fun buildNotification(contentText: String): Notification {
        // FLAG_UPDATE_CURRENT makes a rebuilt notification reuse the existing PendingIntents.
        // Request codes 0 and 1 keep the open-app and quit intents distinct.
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        val openAppIntent =
            Intent(this, MainNavigationActivity::class.java)
        val openAppPendingIntent =
            PendingIntent.getActivity(this, 0, openAppIntent, pendingFlags)

        val quitIntent =
            Intent(this, MotorService::class.java).apply { action = ACTION_QUIT }
        // The quit PendingIntent targets this service, so tapping Quit arrives in onStartCommand
        // with ACTION_QUIT.
        val quitPendingIntent = PendingIntent.getService(this, 1, quitIntent, pendingFlags)

        // setOnlyAlertOnce keeps the frequent status updates from alerting again. The title comes
        // from the cached motorType.
        return NotificationCompat
            .Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_cartoon_sheep)
            .setContentTitle(motorType?.displayValue ?: "No motor selected")
            .setContentText(contentText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openAppPendingIntent)
            .addAction(0, "Quit", quitPendingIntent)
            .build()
    }

    /**
     * Any value other than BLUETOOTH_LE, including null before the first preferences emission, is
     * reported as "USB".
     */
    private val transportName: String
        get() =
            if (connectionType == ConnectionType.BLUETOOTH_LE) {
                "Bluetooth"
            } else {
                "USB"
            }

    private fun statusText(state: UiState): String = MotorNotificationText.statusText(state, transportName, displayUnit)

    /**
     * A capture that was never created is skipped rather than created just to be closed.
     */
    private fun closeProtocolDebugCapture() {
        if (protocolDebugCaptureLazy.isInitialized()) {
            protocolDebugCapture.close()
        }
    }

    /**
     * Repeats the teardown for cases where shutdown did not run first. After shutdown, motor is
     * null and these calls do nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        motor?.stopMonitoring()
        motor?.disconnect()
        motor?.destroy()
        closeProtocolDebugCapture()
        notificationManager.cancel(NOTIFICATION_ID)

        // Kill the whole process shortly after the service is destroyed.
        Handler(Looper.getMainLooper()).postDelayed({
            android.os.Process.killProcess(android.os.Process.myPid())
        }, PROCESS_KILL_DELAY_MS)
    }
}
