/*
 * A serializable dashboard page holding its widgets and an optional background colour or image
 * file name, with a fresh random UUID string as its id by default.
 */
package com.sybevo.bafflingvision.layouts

import com.sybevo.bafflingvision.widgets.model.DashboardWidget
import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable
data class LayoutPage(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val widgets: List<DashboardWidget> = emptyList(),
    val backgroundColor: Long? = null,
    val backgroundImageFileName: String? = null,
    val backgroundType: LayoutBackgroundType = LayoutBackgroundType.STATIC,
)
