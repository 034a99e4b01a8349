package com.sybevo.bafflingvision.graph

import kotlin.random.Random

data class GraphPoint(val time: Long, val value: Number) {

    companion object{

        /**
         * Returns [count] data points with times one second apart, ending now <br>
         * Each data point has the value 0
         */
        fun generateZeroData(count: Int): List<GraphPoint> {
            // The clock is read only once, so every point is dated from the same anchor.
            val currentMillis = System.currentTimeMillis()
            // Example: count = 3 gives times now-3000, now-2000 and now-1000. A count of zero or
            // less gives an empty list.
            return (0 until count).map { index ->
                GraphPoint(
                    time = currentMillis - ((count - index) * 1000),
                    value = 0
                )
            }
        }

        /**
         * @return List of random values between 0.0 - 20.0, following a graph-like data pattern
         */
        fun generateDummyData() = generateDummyData(0.0, 20.0, 6.0, 80)

        /**
         * Generates [steps] random points between [minValue] and [maxValue], each differing from
         * the previous one by at most [maxDifference]
         */
        fun generateDummyData(
            minValue: Double,
            maxValue: Double,
            maxDifference: Double,
            steps: Int
        ) = generateDummyGraphData(
            minValue = minValue,
            maxValue = maxValue,
            maxDifference = maxDifference,
            steps = steps
        )
    }
}

internal fun generateDummyGraphData(
    minValue: Double,
    maxValue: Double,
    maxDifference: Double,
    steps: Int
): List<GraphPoint> {
    val data = ArrayList<GraphPoint>(steps)
    var currentValue = (minValue + maxValue) / 2.0

    for (i in 0 until steps) {
        // Time is the step index, not a timestamp. The first value is always the midpoint, e.g.
        // 10.0 for 0.0 to 20.0.
        data.add(GraphPoint(time = i.toLong(), value = currentValue))
        val delta = (Random.nextDouble() * 2 - 1) * maxDifference
        // Delta lies in [-maxDifference, maxDifference), and clamping can shorten a step at the
        // bounds. coerceIn throws if minValue is greater than maxValue.
        currentValue = (currentValue + delta).coerceIn(minValue, maxValue)
    }

    return data
}
