/*
 * Builds the app's settings UI in Compose as a two-page horizontal pager under a top bar, where
 * page 0 holds the general settings and page 1 holds the assist-level settings. The general page
 * collects the user preferences, OSF settings and Bafang settings flows from PreferencesViewModel
 * as lifecycle-aware state and draws them as dropdowns, switches and rows. Each user change calls
 * a setter on that view model, so the page redraws only after the view model emits new state.
 * Local remembered flags track which dropdown is open and which Bluetooth picker dialog is
 * showing. A separate row re-checks notification access every time the screen resumes.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.sybevo.bafflingvision.bafang.ui.BafangSettingsSection
import com.sybevo.bafflingvision.motor.MotorProfile
import com.sybevo.bafflingvision.motor.enums.ConnectionType
import com.sybevo.bafflingvision.motor.enums.DisplayUnit
import com.sybevo.bafflingvision.motor.enums.MotorProfileType
import com.sybevo.bafflingvision.motor.enums.MotorType
import com.sybevo.bafflingvision.preferences.FakePreferencesRepository
import com.sybevo.bafflingvision.preferences.ProtocolDebugCaptureDurations
import com.sybevo.bafflingvision.preferences.StartupOrientation
import com.sybevo.bafflingvision.preferences.ThemeMode
import com.sybevo.bafflingvision.preferences.displayName
import com.sybevo.bafflingvision.tongsheng.osf.ui.OsfSettingsSection
import com.sybevo.bafflingvision.transport.BleDeviceScanner
import com.sybevo.bafflingvision.turnbyturn.NotificationAccess
import com.sybevo.bafflingvision.ui.components.BleDevicePickerDialog
import com.sybevo.bafflingvision.ui.components.DigitsOnlyField
import com.sybevo.bafflingvision.ui.components.DropdownSetting
import com.sybevo.bafflingvision.ui.components.PagerDots
import com.sybevo.bafflingvision.ui.components.ResponsiveDropdownSetting
import com.sybevo.bafflingvision.ui.components.SwitchSetting
import com.sybevo.bafflingvision.ui.theme.BafflingVisionTheme
import com.sybevo.bafflingvision.viewmodels.MotorViewModel
import com.sybevo.bafflingvision.viewmodels.PreferencesViewModel
import kotlinx.coroutines.launch

/**
 * Hosts the pager; the top bar title and the dots both follow pagerState.currentPage, so they
 * update after a swipe and after a dot tap. motorViewModel may be null and is only passed on to
 * the assist page.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    navController: NavController,
    modifier: Modifier = Modifier,
    preferencesViewModel: PreferencesViewModel,
    motorViewModel: MotorViewModel? = null,
) {
    // The order of this list must match the when branches in the pager. Index 0 is "Settings" and
    // index 1 is "Assist Levels", and its size sets both the page count and the number of dots. A
    // third tab added here with no matching branch would show as an empty page.
    val tabs = listOf("Settings", "Assist Levels")
    // pageCount is a lambda that reads tabs.size, so the pager picks up the size on demand instead
    // of taking a fixed number.
    val pagerState = rememberPagerState(pageCount = { tabs.size })
    // animateScrollToPage is a suspend call, so dot taps need a scope that belongs to this
    // composition; it is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tabs[pagerState.currentPage]) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back"
                        )
                    }
                },
            )
        }
    ) { innerPadding ->
        Column(
            modifier = modifier
                .padding(innerPadding)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A tap launches an animated scroll instead of jumping straight to the page;
            // currentPage changes as the pager moves, so the title changes during the animation.
            PagerDots(
                pageCount = tabs.size,
                currentPage = pagerState.currentPage,
                onDotClick = { page -> scope.launch { pagerState.animateScrollToPage(page) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
            )
            // The pager composes pages lazily as they come into view, and the when block maps each
            // index to one page composable.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize()
            ) { page ->
                when (page) {
                    // The general page gets only the preferences view model; the motor view model
                    // goes only to the assist-level page.
                    0 -> SettingsGeneralPage(navController, preferencesViewModel = preferencesViewModel)
                    1 -> AssistLevelSettingsPage(
                        preferencesViewModel = preferencesViewModel,
                        motorViewModel = motorViewModel,
                    )
                }
            }
        }
    }
}

/**
 * Reads three settings flows and renders every general option; every write goes through the view
 * model, and the values shown always come from the collected state and never from local copies.
 */
@Composable
fun SettingsGeneralPage(
    navController: NavController,
    modifier: Modifier = Modifier,
    preferencesViewModel: PreferencesViewModel,
) {
    val viewModel = preferencesViewModel
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and
    // resumes with the latest value.
    val preferences by viewModel.userPreferences.collectAsStateWithLifecycle()
    val osfSettings by viewModel.osfSettings.collectAsStateWithLifecycle()
    val bafangSettings by viewModel.bafangSettings.collectAsStateWithLifecycle()
    // Each dropdown keeps its own expanded flag so that opening one menu leaves the others alone.
    // These use remember, not rememberSaveable, so an open menu closes after a configuration
    // change.
    var themeExpanded by remember { mutableStateOf(false) }
    var startupOrientationExpanded by remember { mutableStateOf(false) }
    var wheelSizeExpanded by remember { mutableStateOf(false) }
    var connectionExpanded by remember { mutableStateOf(false) }
    // Both pickers reuse the same dialog composable; these flags decide which one is drawn at the
    // end of this function.
    var showBleDevicePicker by remember { mutableStateOf(false) }
    var showHrDevicePicker by remember { mutableStateOf(false) }
    var motorTypeExpanded by remember { mutableStateOf(false) }
    var displayUnitExpanded by remember { mutableStateOf(false) }
    var startupAssistExpanded by remember { mutableStateOf(false) }
    var rideModeExpanded by remember { mutableStateOf(false) }
    var captureDurationExpanded by remember { mutableStateOf(false) }
    // A fixed list of six motor types in menu order, built once. The dropdown handler maps the
    // chosen label back through MotorType.entries by displayValue, so a MotorType missing from
    // this list cannot be picked here.
    val motorTypeOptions = remember { listOf(MotorType.TSD_FACTORY_Z8.displayValue, MotorType.TSD_FACTORY_Z2.displayValue, MotorType.TSD_TSDZ8_OSF.displayValue, MotorType.TSD_TSDZ2_36V_OSF.displayValue, MotorType.TSD_TSDZ2_48V_OSF.displayValue, MotorType.BAFANG.displayValue) }
    val displayUnitOptions = DisplayUnit.entries.map { it.displayName }
    // This is not remembered, so it is recomputed on every recomposition and follows changes to
    // the motor type and Bafang settings.
    val startupAssistOptions = startupAssistOptions(preferences.motorType, bafangSettings)
    // The labels come from ProtocolDebugCaptureDurations.options in the same order; the duration
    // handler relies on this to map a label back to its seconds value.
    val captureDurationOptions = remember {
        ProtocolDebugCaptureDurations.options.map { seconds ->
            ProtocolDebugCaptureDurations.label(seconds)
        }
    }

    Box {
        Column(
            modifier
                .padding(16.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // General Section
            Text(
                "General",
                style = MaterialTheme.typography.titleLarge,
            )
            // The handler turns the chosen label back into an enum and writes only when it finds a
            // match that differs from the current type. For example, choosing the type that is
            // already current makes no call.
            ResponsiveDropdownSetting(
                label = "Motor Type",
                currentValue = preferences.motorType.displayValue,
                expanded = motorTypeExpanded,
                onExpandedChange = { motorTypeExpanded = it },
                options = motorTypeOptions,
                onOptionSelected = { newMotorTypeName ->
                    val newMotorType = MotorType.entries.firstOrNull { it.displayValue == newMotorTypeName }
                    if (newMotorType != null && newMotorType != preferences.motorType) {
                        // Changing the motor type also changes which sections appear below: the
                        // OSF section, the Bafang section and the startup-assist options all
                        // depend on preferences.motorType.
                        viewModel.setMotorType(newMotorType)
                    }
                },
            )
            DropdownSetting(
                label = "Connection",
                currentValue = preferences.connectionType.displayValue,
                expanded = connectionExpanded,
                onExpandedChange = { connectionExpanded = it },
                options = ConnectionType.entries.map { it.displayValue },
                onOptionSelected = { newValue ->
                    when (ConnectionType.entries.find { it.displayValue == newValue }) {
                        // USB is written only when it is not already the selection, which avoids a
                        // redundant write.
                        ConnectionType.USB -> {
                            if (preferences.connectionType != ConnectionType.USB) {
                                viewModel.setConnectionType(ConnectionType.USB)
                            }
                        }
                        // This branch does not change the connection type itself. Only the dialog
                        // result calls setBleDevice, and dismissing the dialog leaves the stored
                        // connection as it was.
                        ConnectionType.BLUETOOTH_LE -> {
                            // Always open the picker when BLE is picked, even if it's
                            // already selected.
                            showBleDevicePicker = true
                        }
                        // A null result means the label matched no ConnectionType, and that case
                        // is ignored.
                        null -> {}
                    }
                }
            )
            // The device row shows only while BLE is the stored connection type, so a USB user
            // never sees it.
            if (preferences.connectionType == ConnectionType.BLUETOOTH_LE) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weighted label takes the free width, which pushes the device name and
                    // button to the right edge.
                    Text("Bluetooth Device", Modifier.weight(1f))
                    Text(
                        text = preferences.bleDeviceName ?: preferences.bleDeviceAddress ?: "None selected",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.width(8.dp))
                    Button(onClick = { showBleDevicePicker = true }) {
                        Text("Change")
                    }
                }
            }
            // Heart-rate monitor
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The heart-rate row shows regardless of connection type, because the heart-rate
                // monitor is paired apart from the motor link.
                Text("Heart-Rate Monitor", Modifier.weight(1f))
                Text(
                    text = preferences.hrDeviceName ?: preferences.hrDeviceAddress ?: "None paired",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.width(8.dp))
                Button(onClick = { showHrDevicePicker = true }) {
                    // The button label depends on the stored address, not the name, so a device
                    // saved with only an address still shows "Change".
                    Text(if (preferences.hrDeviceAddress == null) "Pair" else "Change")
                }
            }
            // The forget action appears only once an address is stored, and clearHrDevice is the
            // only call this page makes to remove the pairing.
            if (preferences.hrDeviceAddress != null) {
                TextButton(onClick = { viewModel.clearHrDevice() }) {
                    Text("Forget heart-rate monitor")
                }
            }
            DropdownSetting(
                label = "Display Unit",
                currentValue = preferences.displayUnit.displayName,
                expanded = displayUnitExpanded,
                onExpandedChange = { displayUnitExpanded = it },
                options = displayUnitOptions,
                onOptionSelected = { newValue ->
                    val newUnit = DisplayUnit.entries
                        .firstOrNull { it.displayName == newValue }
                    if (newUnit != null && newUnit != preferences.displayUnit) {
                        // Like the motor type, the unit is written only when the label maps to a
                        // different DisplayUnit.
                        viewModel.setDisplayUnit(newUnit)
                    }
                }
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Battery Voltage",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
                Spacer(Modifier.width(16.dp))
                // Zero and any value equal to the stored one are dropped, so entering 0 makes no
                // write. maxDigits = 3 limits what the user can type to at most three digits, for
                // example 999.
                DigitsOnlyField(
                    value = preferences.batteryVoltage,
                    onValueChange = { newValue ->
                        if (newValue > 0 && newValue != preferences.batteryVoltage) {
                            viewModel.setBatteryVoltage(newValue)
                        }
                    },
                    modifier = Modifier.width(120.dp),
                    label = "V",
                    maxDigits = 3,
                )
            }

            // Appearance Section
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Text(
                "Appearance",
                style = MaterialTheme.typography.titleLarge,
            )
            // Unlike the motor type and unit handlers, this one writes whenever the label matches,
            // even if the theme is already selected.
            DropdownSetting(
                label = "Theme",
                currentValue = preferences.themeMode.displayName,
                expanded = themeExpanded,
                onExpandedChange = { themeExpanded = it },
                options = ThemeMode.entries.map { it.displayName },
                onOptionSelected = { selected ->
                    ThemeMode.entries.find { it.displayName == selected }?.let {
                        viewModel.setThemeMode(it)
                    }
                }
            )

            // Startup Orientation Section
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Text(
                "Startup Orientation",
                style = MaterialTheme.typography.titleLarge,
            )
            // A label that matches no StartupOrientation is ignored by the safe call.
            DropdownSetting(
                label = "Start up in",
                currentValue = preferences.startupOrientation.displayName,
                expanded = startupOrientationExpanded,
                onExpandedChange = { startupOrientationExpanded = it },
                options = StartupOrientation.entries.map { it.displayName },
                onOptionSelected = { selected ->
                    StartupOrientation.entries.find { it.displayName == selected }?.let {
                        viewModel.setStartupOrientation(it)
                    }
                }
            )

            // Assist Levels Section
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Text(
                "Assist Levels",
                style = MaterialTheme.typography.titleLarge,
            )
            // The options are the integer levels as strings, and the chosen string is parsed back
            // with toInt. Because every option came from an Int, the string converts back without
            // loss.
            DropdownSetting(
                label = "Startup Assist Level",
                currentValue = preferences.startupAssistLevel.toString(),
                expanded = startupAssistExpanded,
                onExpandedChange = { startupAssistExpanded = it },
                options = startupAssistOptions.map { it.toString() },
                onOptionSelected = { level ->
                    viewModel.setStartupAssistLevel(level.toInt())
                }
            )
            // The current value and the option list both go through the wheel-size formatting, so
            // the selected row matches one of the menu entries. The current wheel size is also
            // passed to the parser together with the chosen label.
            DropdownSetting(
                label = "Wheel Size",
                currentValue = formatWheelSizeOption(preferences.wheelSize),
                expanded = wheelSizeExpanded,
                onExpandedChange = { wheelSizeExpanded = it },
                options = wheelSizeOptions,
                onOptionSelected = { displayValue ->
                    viewModel.setWheelSize(parseWheelSizeOption(displayValue, preferences.wheelSize))
                }
            )

            // OSF / Bafang / Individual Motor Settings
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            // Only the three OSF motor types get the OSF section; the factory Tongsheng types and
            // BAFANG fall into the empty else branch.
            when (preferences.motorType) {
                MotorType.TSD_TSDZ8_OSF, MotorType.TSD_TSDZ2_36V_OSF, MotorType.TSD_TSDZ2_48V_OSF -> {
                    OsfSettingsSection(
                        osfPrefs = osfSettings,
                        motorType = preferences.motorType,
                        onSettingsChanged = {viewModel.setOsfSettings(it)}
                    )
                }
                else -> {}
            }

            // Bafang Specific Section
            if (preferences.motorType == MotorType.BAFANG) {
                // After the new Bafang settings are saved, the startup assist level is clamped to
                // the new maximum. For example, if the startup level is 5 and maxLevel drops to 3,
                // setStartupAssistLevel(3) is called. The comparison reads preferences from this
                // composition, which was drawn before the save.
                BafangSettingsSection(
                     bafangPrefs = bafangSettings,
                     onSettingsChanged = { newSettings ->
                         viewModel.setBafangSettings(newSettings)
                         if (preferences.startupAssistLevel > newSettings.assistLevels.maxLevel) {
                             viewModel.setStartupAssistLevel(newSettings.assistLevels.maxLevel)
                         }
                     }
                 )
            }

            // Individual Motor Settings for All Types
            MotorProfileType.entries.forEach { profileType ->
                IndividualProfileSettings(
                    profile = preferences.profiles[profileType] ?: MotorProfile(),
                    motorType = preferences.motorType,
                    displayUnit = preferences.displayUnit,
                    saveProfile = viewModel::updateProfile,
                )
            }

            // The size of this explanatory note was kept small with bodySmall so it reads as
            // secondary to the section above.
            Text("Note: It's worth setting the max speed and watts even if you're not going to use the speed limit, as it will control the maximum value for speeds and wattage in the UI too, giving you a nicer dashboard", style = MaterialTheme.typography.bodySmall)

            // Ride mode Section
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            // In the dropdown below, startupRestricted true is shown as "Eco" and false as
            // "Sport", and a selection writes true only for the exact string "Eco".
            Text(
                "Ride mode",
                style = MaterialTheme.typography.titleLarge,
            )

            // Whether the ride mode defaults to Eco or Sport when the app starts.
            DropdownSetting(
                label = "Start up in Sport/Eco mode",
                currentValue = if (preferences.startupRestricted) "Eco" else "Sport",
                expanded = rideModeExpanded,
                onExpandedChange = { rideModeExpanded = it },
                options = listOf("Sport", "Eco"),
                onOptionSelected = { selected ->
                    viewModel.setStartupRestricted(selected == "Eco")
                }
            )

            // The eco limits take the motor type and display unit along with the values, and each
            // change goes straight to its own setter.
            EcoModeLimitsSection(
                ecoMaxSpeed = preferences.ecoMaxSpeed,
                ecoMaxPower = preferences.ecoMaxPower,
                motorType = preferences.motorType,
                displayUnit = preferences.displayUnit,
                onMaxSpeedChange = { viewModel.setEcoMaxSpeed(it) },
                onMaxPowerChange = { viewModel.setEcoMaxPower(it) },
            )

            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Text(
                text = "Navigation",
                style = MaterialTheme.typography.titleLarge,
            )
            // This shows the notification-access status and has no stored preference; its state
            // comes from the system each time the screen resumes.
            MapsDirectionsSetting()

            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Text(
                "Advanced",
                style = MaterialTheme.typography.titleLarge,
            )
            // The switch writes through a method reference, so each toggle is saved at once.
            SwitchSetting(
                label = "Save debug protocol capture",
                checked = preferences.protocolDebugCaptureEnabled,
                onCheckedChange = viewModel::setProtocolDebugCaptureEnabled,
            )
            // The duration picker is drawn only while capture is enabled; disabling capture hides
            // it but does not clear the stored seconds.
            if (preferences.protocolDebugCaptureEnabled) {
                DropdownSetting(
                    label = "Capture duration",
                    currentValue = ProtocolDebugCaptureDurations.label(
                        preferences.protocolDebugCaptureSeconds,
                    ),
                    expanded = captureDurationExpanded,
                    onExpandedChange = { captureDurationExpanded = it },
                    options = captureDurationOptions,
                    onOptionSelected = { selected ->
                        // "Unlimited" is the null entry, so a match may itself be null.
                        ProtocolDebugCaptureDurations.options.filter { seconds ->
                            ProtocolDebugCaptureDurations.label(seconds) == selected
                        }.forEach(viewModel::setProtocolDebugCaptureSeconds)
                    },
                )
            }
        }
    }
    // Device picker dialogs
    if (showBleDevicePicker) {
        // This picker uses the dialog's default scan profile. A selection saves the address and
        // name and then closes the dialog, while a dismiss only closes it.
        BleDevicePickerDialog(
            onDeviceSelected = { address, name ->
                viewModel.setBleDevice(address, name)
                showBleDevicePicker = false
            },
            onDismiss = { showBleDevicePicker = false },
        )
    }
    if (showHrDevicePicker) {
        // Same dialog as the motor picker, but it scans with the HeartRate profile and saves
        // through setHrDevice.
        BleDevicePickerDialog(
            onDeviceSelected = { address, name ->
                viewModel.setHrDevice(address, name)
                showHrDevicePicker = false
            },
            onDismiss = { showHrDevicePicker = false },
            profile = BleDeviceScanner.ScanProfile.HeartRate,
            title = "Select Heart-Rate Monitor",
        )
    }
}

/**
 * Row showing whether notification access (used for Google Maps directions) is granted,
 * with a button that opens the system settings screen where it's toggled.
 */
@Composable
fun MapsDirectionsSetting(modifier: Modifier = Modifier) {
    // The context serves both the access check and the launch of the settings activity.
    val context = LocalContext.current
    // Re-read on every resume so the status updates after returning from the
    // system settings screen.
    var isGranted by remember { mutableStateOf(NotificationAccess.isGranted(context)) }
    // The Unit key means recomposition never restarts the effect; its body runs on every
    // ON_RESUME. onPauseOrDispose is required by the API, and there is nothing to undo here.
    LifecycleResumeEffect(Unit) {
        isGranted = NotificationAccess.isGranted(context)
        onPauseOrDispose { }
    }
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted column holds the title and status text, which leaves the button at its
        // natural width on the right.
        Column(Modifier.weight(1f)) {
            Text(
                text = "Google Maps directions",
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
            Text(
                text = if (isGranted) "Notification access granted" else "Notification access needed",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.width(8.dp))
        // The button opens the same system screen whether access is granted or not; only its label
        // changes.
        Button(
            onClick = {
                context.startActivity(NotificationAccess.settingsIntent())
            }
        ) {
            Text(if (isGranted) "Manage" else "Grant")
        }
    }
}

/**
 * This preview builds the view model directly over a fake repository and leaves motorViewModel at
 * its null default.
 */
@Preview(showBackground = true)
@Composable
private fun SettingsScreenPreview() {
    val navController = rememberNavController()
    // PreferencesViewModel is constructed by hand here instead of through a view-model provider,
    // so it lives only as long as this preview composition.
    val viewModel = PreferencesViewModel(FakePreferencesRepository())

    BafflingVisionTheme {
        SettingsScreen(navController = navController, preferencesViewModel = viewModel)
    }
}
