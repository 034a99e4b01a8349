/*
 * Startup orientation choices; DEVICE follows the phone's orientation.
 */
package com.sybevo.bafflingvision.preferences

enum class StartupOrientation { LANDSCAPE, PORTRAIT, DEVICE }
