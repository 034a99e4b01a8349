/*
 * Defines four map display styles that kotlinx.serialization encodes by constant name.
 */
package com.sybevo.bafflingvision.widgets.model

import kotlinx.serialization.Serializable

@Serializable
enum class MapWidgetStyle { NORMAL, SATELLITE, TERRAIN, HYBRID }
