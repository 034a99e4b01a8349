/*
 * Forwards each true emission from the gesture flow to followState.onUserGesture and ignores false
 * values.
 */
package com.sybevo.bafflingvision.widgets.render

import kotlinx.coroutines.flow.FlowCollector

internal class UserGestureCollector(
    private val followState: MapFollowState,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) followState.onUserGesture()
    }
}
