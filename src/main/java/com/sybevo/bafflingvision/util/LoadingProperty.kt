/*
 * Marks a value as either still loading or holding ready data.
 */
package com.sybevo.bafflingvision.util

sealed class LoadingProperty<out T> {
    data class Data<T>(val data: T) : LoadingProperty<T>()
    data object Loading : LoadingProperty<Nothing>()
}
