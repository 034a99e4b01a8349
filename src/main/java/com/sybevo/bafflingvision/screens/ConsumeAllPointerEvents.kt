/*
 * Blocks pointer input by consuming every change of each event in the Initial pass, before
 * descendant handlers receive it.
 */
package com.sybevo.bafflingvision.screens

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal val ConsumeAllPointerEvents = PointerInputEventHandler {
  awaitPointerEventScope {
    while (true) {
      val event = awaitPointerEvent(PointerEventPass.Initial)
      event.changes.forEach { it.consume() }
    }
  }
}
