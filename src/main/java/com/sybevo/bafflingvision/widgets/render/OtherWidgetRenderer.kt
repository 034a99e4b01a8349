/*
 * Shows one numeric reading for an OtherWidget, chosen by its widget type from the motor state.
 * Basic figures such as amps, watts, speeds and distances always exist and go to
 * DisplayNumberWidget. Battery and motor-specific figures may be missing and go to
 * DisplayOptionalNumberWidget, which gets null when there is no value. Some of these values are
 * converted to other units before display.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.runtime.Composable
import com.sybevo.bafflingvision.motor.BafangExtendedData
import com.sybevo.bafflingvision.motor.Tsdz8BmsData
import com.sybevo.bafflingvision.state.AuxiliaryUiState
import com.sybevo.bafflingvision.state.MotorUiState
import com.sybevo.bafflingvision.widgets.WidgetType
import com.sybevo.bafflingvision.widgets.WidgetableFunctions
import com.sybevo.bafflingvision.widgets.model.OtherWidget
import com.sybevo.bafflingvision.widgets.ui.DisplayNumberWidget
import com.sybevo.bafflingvision.widgets.ui.DisplayOptionalNumberWidget

/**
 * Subtracted from the Kelvin reading to get Celsius, so 298.15 K shows as 25.0.
 */
private const val KELVIN_TO_CELSIUS = 273.15

object OtherWidgetRenderer : WidgetRenderer<OtherWidget> {
    @Composable
    override fun Render(
        widget: OtherWidget,
        motorUiState: MotorUiState,
        auxiliaryUiState: AuxiliaryUiState,
        widgetableFunctions: WidgetableFunctions
    ) {
        val extended = motorUiState.extended
        // Safe casts give null when the extended data is the other motor family or absent, so
        // family-specific widgets show the empty case instead of throwing.
        val tsdz8Extended = extended as? Tsdz8BmsData
        val bafangExtended = extended as? BafangExtendedData
        // Types with no branch here fall to the else branch and render nothing, so a new type
        // routed to this renderer needs its own branch.
        when (widget.widgetType) {
            WidgetType.AMPS -> DisplayNumberWidget(motorUiState.amps)
            WidgetType.WATTS -> DisplayNumberWidget(motorUiState.watts)
            WidgetType.MAX_AMPS -> DisplayNumberWidget(motorUiState.maxAmps)
            WidgetType.MAX_WATTS -> DisplayNumberWidget(motorUiState.maxWatts)
            WidgetType.MAX_SPEED -> DisplayNumberWidget(motorUiState.maxSpeed)
            WidgetType.AVG_SPEED -> DisplayNumberWidget(motorUiState.avgSpeed)
            WidgetType.TRIP_DISTANCE -> DisplayNumberWidget(motorUiState.tripDistance)
            WidgetType.TOTAL_DISTANCE -> DisplayNumberWidget(motorUiState.totalDistance)
            WidgetType.BATTERY_VOLTAGE -> {
                // Non-positive readings mean no value; millivolts are shown as volts
                val voltage = motorUiState.batteryVoltageMilliVolts?.takeIf { it > 0 }?.div(1000.0)
                // For example, 52400 mV shows as 52.4, while 0 or a missing reading shows empty.
                DisplayOptionalNumberWidget(voltage)
            }

            WidgetType.BATTERY_CURRENT -> DisplayOptionalNumberWidget(tsdz8Extended?.extensionLoadChannelRaw?.toDouble())
            // State of charge and temperature are read from the common extended type, so they work
            // for either motor family.
            WidgetType.STATE_OF_CHARGE -> DisplayOptionalNumberWidget(extended?.stateOfChargePercent?.toDouble())
            WidgetType.STATE_OF_HEALTH -> DisplayOptionalNumberWidget(tsdz8Extended?.stateOfHealthPercent?.toDouble())
            // Milliamp-hours divided by 1000 give amp-hours, so 12500 shows as 12.5.
            WidgetType.REMAINING_CAPACITY -> DisplayOptionalNumberWidget(tsdz8Extended?.remainingMah?.div(1000.0))
            WidgetType.CHARGE_CYCLES -> DisplayOptionalNumberWidget(tsdz8Extended?.chargeCycles?.toDouble())
            WidgetType.BATTERY_TEMPERATURE -> DisplayOptionalNumberWidget(extended?.batteryTemperatureKelvin?.let { it - KELVIN_TO_CELSIUS })
            WidgetType.TORQUE_DELTA -> DisplayOptionalNumberWidget(tsdz8Extended?.torqueDelta?.toDouble())
            WidgetType.BAFANG_RANGE -> DisplayOptionalNumberWidget(bafangExtended?.rangeFieldRaw?.toDouble())
            else -> {}
        }
    }
}
