/*
 * Compose effect result that, on dispose, resets the activity's requested orientation to
 * unspecified, undoing any lock applied earlier.
 */
package com.sybevo.bafflingvision

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

private class ApplyScreenOrientationDisposable(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null activity, dispose does nothing.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
