package heartrate

/**
 * Heart-rate samples as the bridge delivers them.
 */
object HeartRateStream {
    /** sportStartUtc and timestamp are Unix seconds. */
    data class Sample(
        val sportStartUtc: Int,
        val heartRate: Int,
        val timestamp: Long,
    )
}
