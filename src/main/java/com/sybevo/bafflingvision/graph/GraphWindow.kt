package com.sybevo.bafflingvision.graph

/**
 * Fixed-size rolling window of [GraphPoint]s for a live graph.
 *
 * The window always holds [size] points: at every refresh the oldest point is dropped and the
 * newest is appended.
 *
 * Construction pre-fills the window with 0-valued points evenly spaced by [spacingMs] and ending in
 * the present.
 *
 * @param spacingMs interval between samples, used to date the pre-filled points.
 * @param now time (epoch millis) to anchor the window to.
 * @param size number of points to keep. Must be positive.
 *
 * Not thread-safe: keep all calls on a single thread, or guard it externally.
 */
class GraphWindow(spacingMs: Long, now: Long, private val size: Int = GRAPH_WINDOW_SIZE) {

    /**
     * A negative size fails in the ArrayDeque constructor before require runs, so only a size of 0
     * reaches the check.
     */
    private val points = ArrayDeque<GraphPoint>(size).also { deque ->
        require(size > 0) { "GraphWindow size must be positive, was $size" }
        // With size 3 and spacingMs 500 the times are now-1500, now-1000 and now-500.
        repeat(size) { index ->
            deque.addLast(GraphPoint(time = now - (size - index) * spacingMs, value = 0))
        }
    }

    /**
     * Appends a new point and removes the oldest one.
     */
    fun add(time: Long, value: Number) {
        // Appending before removing keeps the deque non-empty, so removeFirst never throws and the
        // count returns to size.
        points.addLast(GraphPoint(time, value))
        points.removeFirst()
    }

    /**
     * The points currently in the window, oldest first.
     */
    fun snapshot(): List<GraphPoint> = points.toList()

    companion object {
        const val GRAPH_WINDOW_SIZE = 20
    }
}
