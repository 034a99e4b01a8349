package com.sybevo.bafflingvision.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Never returns until cancelled; the Initial pass counts presses even when children consume them.
 */
private suspend fun AwaitPointerEventScope.countPresses(interactions: MutableIntState) {

  while (true) {
    // This PointerEvent contains details including
    // event, id, position and more
    val event = awaitPointerEvent(pass = PointerEventPass.Initial)

    // indicates a new down/press event
    if (event.type == PointerEventType.Press) {
      interactions.intValue += 1
    }
  }
}
