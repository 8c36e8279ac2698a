package fi.teltano

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class TraccarApi {

    data class ServerConfig(
        val apiUrl: String,
        val cookie: String
    )

    @Serializable
    data class Session(val id: Long)

    @Serializable
    data class LoginAttributes(
        val googleLogin: Boolean = false,
        val apiAccessExpiration: String? = null
    )

    @Serializable
    data class LoginResponse(
        val id: Long,
        val administrator: Boolean = false,
        val attributes: LoginAttributes = LoginAttributes()
    )

    /**
     * Defaults let records with missing fields still decode.
     */
    @Serializable
    data class Position(
        val id: Long = 0,
        val deviceId: Long = 0,
        val fixTime: String? = null,
        val latitude: Double = 0.0,
        val longitude: Double = 0.0,
        val altitude: Double = 0.0,
        val speed: Double = 0.0,
        val course: Double = 0.0,
        val accuracy: Double = 0.0
    )

    @Serializable
    data class Device(
        val id: Long = 0,
        val name: String? = null,
        val status: String? = null,
        val category: String? = null,
        val attributes: JsonObject = JsonObject(emptyMap())
    )

    @Serializable
    data class Server(
        val latitude: Double = 0.0,
        val longitude: Double = 0.0,
        val zoom: Int = 0,
        val attributes: JsonObject = JsonObject(emptyMap())
    ) {
        val mmlKey: String?
            get() {
                // A missing key, a non-primitive value or a JSON null all give null here.
                val raw = (attributes["mmlKey"] as? JsonPrimitive)?.contentOrNull
                // Blank keys count as absent, so callers never receive an empty or whitespace-only
                // key.
                return raw?.takeIf { it.isNotBlank() }
            }
    }

    /**
     * Either list is null when the message omits it.
     */
    @Serializable
    data class SocketMessage(
        val devices: List<Device>? = null,
        val positions: List<Position>? = null
    )

    /** Result of a device query: the device itself plus whether a later position already existed. */
    data class DeviceLookup(
        val device: Device,
        val hasForwardHistory: Boolean
    )

    companion object {
        /** Retention options offered by the device (days). -1 = unlimited. */
        val RETENTION_DAYS = listOf(1, 7, 30, 90, 365, 730, -1)

        /**
         * Returns epoch milliseconds, or null when the text is null or unparsable. The text must
         * carry an offset, so a local time without one also yields null instead of throwing.
         */
        fun parseTime(text: String?): Long? =
            text?.let {
                try {
                    OffsetDateTime.parse(it).toInstant().toEpochMilli()
                } catch (e: DateTimeParseException) {
                    null
                }
            }
    }
}
