/*
 * Feeds MapsNotificationProcessor raw strings and checks the NavigationRepository state it
 * produces. Other packages are ignored, Maps text is trimmed, a rerouting title changes the kind,
 * and removal clears the state.
 */
package com.sybevo.bafflingvision.turnbyturn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MapsNotificationProcessorTest {
    @Test
    fun mapsNavigationNotificationBecomesNavigationState() {
        // Unconfined runs work started on this scope straight away in the caller, so the state can
        // be read right after each call.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val repository = NavigationRepository(scope)
        val processor = MapsNotificationProcessor(repository)

        // Not the Maps package, so the state stays null.
        processor.process("com.example.other", "200 m", "Turn left", null, null)
        assertNull(repository.state.value)

        // The spaces around 200 m are trimmed in the stored distance.
        processor.process(MapsNotificationProcessor.MAPS_PACKAGE, " 200 m ", "Turn left onto Main St", "12:30 ETA", null)
        assertEquals(
            NavigationState("Turn left onto Main St", "200 m", "12:30 ETA", NavKind.MANEUVER),
            repository.state.value,
        )

        // A title of "Rerouting..." gives REROUTING, and the blank subtext gives a null ETA.
        processor.process(MapsNotificationProcessor.MAPS_PACKAGE, "Rerouting...", "You have arrived", " ", null)
        assertEquals(NavKind.REROUTING, repository.state.value?.kind)
        assertNull(repository.state.value?.etaText)

        processor.onRemoved(MapsNotificationProcessor.MAPS_PACKAGE)
        assertNull(repository.state.value)
        // Cancels the scope the repository was built on.
        scope.cancel()
    }
}
