package com.sybevo.bafflingvision.turnbyturn

/**
 * Pure parse step: (title, text, subText) from a Maps navigation notification -> [ParsedNav].
 *
 * The title is taken as the distance, the text as the maneuver and the
 * sub text as the ETA line. Specific states (rerouting, searching for GPS,
 * signal lost, arrived) are classified from keywords in title/text before
 * treating the fields as a normal maneuver.
 *
 * Returns null only when both title and text are blank.
 */
object MapsNotificationParser {
    private val reroutingMarkers =
        listOf("rerouting", "searching for gps", "gps signal lost", "waiting for gps")
    private val arrivedMarkers =
        listOf("you have arrived", "you've arrived", "arrived at", "arriving at")

    fun parse(title: String?, text: String?, subText: String?): ParsedNav? {
        val trimmedTitle = title?.trim().orEmpty()
        val trimmedText = text?.trim().orEmpty()
        // A whitespace-only field counts as empty, and one non-blank field is enough to produce a
        // result.
        if (trimmedTitle.isBlank() && trimmedText.isBlank()) return null

        return ParsedNav(
            maneuverText = trimmedText,
            distanceText = trimmedTitle,
            etaText = subText?.trim()?.takeIf { it.isNotBlank() },
            kind = classify(trimmedTitle, trimmedText),
        )
    }

    private fun classify(title: String, text: String): NavKind {
        // Title and text are joined, so a marker matches in either field; lowercasing makes
        // matching case-insensitive.
        val haystack = "$title $text".lowercase()
        return when {
            // Rerouting is checked first, so text with both kinds of marker counts as REROUTING.
            reroutingMarkers.any { it in haystack } -> NavKind.REROUTING
            arrivedMarkers.any { it in haystack } -> NavKind.ARRIVED
            else -> NavKind.MANEUVER
        }
    }
}
