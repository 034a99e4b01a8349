/*
 * Following needs the setting enabled and no user gesture since the last recenter. A gesture
 * suspends following and shows recenter until onRecenter.
 */
package com.sybevo.bafflingvision.widgets.render

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MapFollowState(private val followSetting: Boolean) {
    private var suspended by mutableStateOf(false)

    val following: Boolean get() = followSetting && !suspended

    val showRecenter: Boolean get() = suspended

    fun onUserGesture() {
        suspended = true
    }

    fun onRecenter() {
        suspended = false
    }
}
