package fi.teltano

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import kotlinx.serialization.Serializable

class TraccarApi {

    @Serializable
    data class User(val id: Long, val name: String, val administrator: Boolean = false)

    companion object {
        /** Parse an ISO-8601 timestamp (possibly with fractional seconds) to epoch millis, or null. */
        fun parseTime(text: String?): Long? {
            if (text == null) return null
            return try {
                // Text must carry an offset or Z; without one, parsing fails and null is returned.
                OffsetDateTime.parse(text).toInstant().toEpochMilli()
            } catch (e: DateTimeParseException) {
                null
            }
        }
    }
}
