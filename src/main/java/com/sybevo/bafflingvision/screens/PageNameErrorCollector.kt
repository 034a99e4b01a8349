/*
 * Each error message emitted replaces any earlier one in the page-name error state and is also
 * shown as a short toast.
 */
package com.sybevo.bafflingvision.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class PageNameErrorCollector(
    private val context: Context,
    private val pageNameError: MutableState<String?>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        pageNameError.value = value
        Toast.makeText(context, value, Toast.LENGTH_SHORT).show()
    }
}
