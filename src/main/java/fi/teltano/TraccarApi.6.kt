package fi.teltano

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.roundToInt

class TraccarApi {

    @Serializable
    private data class Notificator(val type: String)

    @Serializable
    data class Position(
        val id: Long = 0,
        val deviceId: Long,
        val latitude: Double,
        val longitude: Double,
        val speed: Double = 0.0, // knots
        val course: Double = 0.0,
        val accuracy: Double = 0.0,
        val fixTime: String? = null,
        val attributes: JsonObject = JsonObject(emptyMap())
    ) {
        /**
         * Multiplying by 1.852 converts knots to km/h, so 10 knots gives 18.52.
         */
        val speedKmh: Double get() = speed * 1.852
        /**
         * Null when the attribute is absent, not a primitive, or not numeric; 87.6 rounds to 88.
         */
        val batteryLevel: Int? get() = (attributes["batteryLevel"] as? JsonPrimitive)?.doubleOrNull?.roundToInt()
        val fixMillis: Long? get() = parseTime(fixTime)
    }

    companion object {
        /** Parses an ISO-8601 offset timestamp to epoch millis; null when missing or malformed. */
        fun parseTime(text: String?): Long? {
            if (text == null) return null
            return try {
                // Text without a UTC offset fails here and yields null.
                OffsetDateTime.parse(text).toInstant().toEpochMilli()
            } catch (_: DateTimeParseException) {
                null
            }
        }
    }
}
