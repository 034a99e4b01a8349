/*
 * Hosts the app's Compose UI, keeps the screen on, and asks for notification and, when saved
 * preferences call for Bluetooth LE, Bluetooth permissions. Repositories are fetched lazily from
 * the application object and passed either to a shared view model factory or straight into the
 * navigation wrapper. onCreate starts two independent coroutines that each read the first
 * preferences snapshot: one picks a startup layout for the current orientation, the other requests
 * missing Bluetooth permissions. While started, the activity starts and binds MotorService and
 * forwards connect and disconnect events to MotorRepository; isBound tracks the binding so onStop
 * unbinds only a live one.
 */
package com.sybevo.bafflingvision

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.IBinder
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.sybevo.bafflingvision.heartrate.HeartRateStatistics
import com.sybevo.bafflingvision.layouts.LayoutOrientation
import com.sybevo.bafflingvision.layouts.LayoutRepository
import com.sybevo.bafflingvision.layouts.selectStartupLayoutId
import com.sybevo.bafflingvision.location.LocationRepository
import com.sybevo.bafflingvision.motor.MotorRepository
import com.sybevo.bafflingvision.motor.MotorService
import com.sybevo.bafflingvision.motor.enums.ConnectionType
import com.sybevo.bafflingvision.preferences.PreferencesRepository
import com.sybevo.bafflingvision.preferences.resolveDark
import com.sybevo.bafflingvision.ride.RideDataRecorder
import com.sybevo.bafflingvision.turnbyturn.NavigationRepository
import com.sybevo.bafflingvision.ui.theme.BafflingVisionTheme
import com.sybevo.bafflingvision.viewmodels.ApplicationViewModelFactory
import com.sybevo.bafflingvision.viewmodels.EditableDashboardViewModel
import com.sybevo.bafflingvision.viewmodels.MotorViewModel
import com.sybevo.bafflingvision.viewmodels.PreferencesViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainNavigationActivity : ComponentActivity() {
    /**
     * Each repository is resolved on first access, after the activity is attached; the cast throws
     * ClassCastException if the application is not a BafflingVisionApplication.
     */
    private val preferencesRepository: PreferencesRepository by lazy {
        (applicationContext as BafflingVisionApplication).preferencesRepository
    }

    private val motorRepository: MotorRepository by lazy {
        (application as BafflingVisionApplication).motorRepository
    }

    private val layoutRepository: LayoutRepository by lazy {
        (application as BafflingVisionApplication).layoutRepository
    }

    private val navigationRepository: NavigationRepository by lazy {
        (application as BafflingVisionApplication).navigationRepository
    }

    private val locationRepository: LocationRepository by lazy {
        (application as BafflingVisionApplication).locationRepository
    }

    private val heartRateStatistics: HeartRateStatistics by lazy {
        (application as BafflingVisionApplication).heartRateStatistics
    }

    private val rideDataRecorder: RideDataRecorder by lazy {
        (application as BafflingVisionApplication).rideDataRecorder
    }

    /**
     * One factory instance serves all three viewModel calls in BaseApp and is also handed down to
     * the navigation wrapper.
     */
    private val viewModelFactory by lazy {
        ApplicationViewModelFactory(motorRepository, preferencesRepository, layoutRepository)
    }

    /**
     * Set from bindService's return value in onStart and flipped by the connection callbacks, so
     * it reflects whether onStop should unbind.
     */
    private var isBound = false

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED; the empty callback means a denial is not acted on here.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { }

    private val bluetoothPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) {}

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast only holds for a binder returned by MotorService in this process; any other
            // IBinder throws ClassCastException.
            val binder = service as MotorService.LocalBinder
            isBound = true

            motorRepository.onServiceConnected(binder.getService())
        }

        // Called when the service's hosting process is lost; clearing isBound makes onStop skip
        // unbinding.
        override fun onServiceDisconnected(name: ComponentName?) {
            isBound = false

            motorRepository.onServiceDisconnected()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A launcher start on top of an existing task would create a second instance; drop it.
        if (!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action == Intent.ACTION_MAIN) {
            finish()
            return
        }

        enableEdgeToEdge()

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Checked on every creation, so a user who denied earlier is prompted again, subject to
        // the platform's own limits on repeated requests.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Every orientation other than portrait, including undefined, is treated as landscape.
        val currentOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) LayoutOrientation.PORTRAIT else LayoutOrientation.LANDSCAPE
        // If selectStartupLayoutId returns null, the stored active layout is left as it was.
        lifecycleScope.launch {
            val layouts = layoutRepository.listLayouts()
            val prefs = preferencesRepository.userPreferences.first()
            val startupId = selectStartupLayoutId(
                layouts,
                prefs.activeLayoutId,
                currentOrientation,
                prefs.startupOrientation,
            )
            if (startupId != null) {
                preferencesRepository.setActiveLayoutId(startupId)
            }
        }

        lifecycleScope.launch {
            val prefs = preferencesRepository.userPreferences.first()
            // Either condition is enough: a non-BLE motor connection with a saved heart-rate
            // device address still needs the Bluetooth permissions.
            val usesBle =
                prefs.connectionType == ConnectionType.BLUETOOTH_LE
                    || prefs.hrDeviceAddress != null
            if (!usesBle) return@launch
            val needed =
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
            // Only the permissions not yet granted are requested; when both are granted, no dialog
            // appears.
            val missing = needed.filter {
                checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isNotEmpty()) {
                bluetoothPermissionLauncher.launch(missing.toTypedArray())
            }
        }

        setContent {
            BaseApp(viewModelFactory)
        }
    }

    @Composable
    fun BaseApp(viewModelFactory: ApplicationViewModelFactory) {
        // viewModel() scopes these to the activity's ViewModelStore, so the same instances survive
        // recomposition and configuration changes.
        val preferencesViewModel: PreferencesViewModel = viewModel(factory = viewModelFactory)
        val motorViewModel: MotorViewModel = viewModel(factory = viewModelFactory)
        val editableDashboardViewModel: EditableDashboardViewModel =
            viewModel(factory = viewModelFactory)
        val userPreferences by preferencesViewModel.userPreferences.collectAsState()

        // collectAsState recomposes this when themeMode changes; the system dark setting is passed
        // in for resolveDark to use.
        val isDarkTheme = userPreferences.themeMode.resolveDark(isSystemInDarkTheme())
        BafflingVisionTheme(isDarkTheme) {
            BaseAppNavigationWrapper(
                editableDashboardViewModel,
                preferencesViewModel,
                motorViewModel,
                layoutRepository,
                navigationRepository,
                locationRepository,
                heartRateStatistics,
                rideDataRecorder,
                viewModelFactory,
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // Starting the service before binding keeps it running after onStop unbinds;
        // BIND_AUTO_CREATE creates it if it is not already running.
        Intent(this, MotorService::class.java).also { intent ->
            startForegroundService(intent)
            isBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE)
        }
    }

    override fun onStop() {
        super.onStop()
        // Skips unbinding when bindService failed or the connection was dropped.
        if (isBound) {
            unbindService(serviceConnection)
            isBound = false
        }
    }

    companion object {
        private const val TAG = "MainNavigationActivity"
    }
}
