package fi.teltano

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin client for Traccar's REST API.
 */
class TraccarApi(private val baseUrl: String, private val json: Json) {

    companion object {

        /**
         * Parse a Traccar timestamp (an ISO-8601 offset date-time) into epoch millis,
         * or null when absent/invalid.
         */
        fun parseTime(text: String?): Long? = text?.let {
            try {
                // Only a DateTimeParseException becomes null. A time with offset +02:00 maps to
                // the instant two hours before the same wall-clock time in UTC.
                OffsetDateTime.parse(it).toInstant().toEpochMilli()
            } catch (e: DateTimeParseException) {
                null
            }
        }
    }

    suspend fun deleteDevice(id: Long) {
        // The request runs on the IO dispatcher so the caller's thread is never blocked.
        withContext(Dispatchers.IO) {
            call(Request.Builder().url("$baseUrl/api/devices/$id").delete())
        }
    }

    suspend fun geofences(): List<Geofence> = withContext(Dispatchers.IO) {
        json.decodeFromString(ListSerializer(Geofence.serializer()), call(Request.Builder().url("$baseUrl/api/geofences").get()))
    }

    /** The geofences a device is linked to. */
    suspend fun deviceGeofences(deviceId: Long): List<Geofence> = withContext(Dispatchers.IO) {
        json.decodeFromString(ListSerializer(Geofence.serializer()), call(Request.Builder().url("$baseUrl/api/geofences?deviceId=$deviceId").get()))
    }

    suspend fun createGeofence(name: String, area: String): Geofence = withContext(Dispatchers.IO) {
        // Only name and area are set here. The decoded server reply is returned, not the object
        // that was sent.
        val body = json.encodeToString(Geofence.serializer(), Geofence(name = name, area = area)).toRequestBody(JSON)
        json.decodeFromString(Geofence.serializer(), call(Request.Builder().url("$baseUrl/api/geofences").post(body)))
    }

    suspend fun deleteGeofence(id: Long) {
        withContext(Dispatchers.IO) {
            call(Request.Builder().url("$baseUrl/api/geofences/$id").delete())
        }
    }

    /** Link a device to a geofence. */
    suspend fun linkGeofence(deviceId: Long, geofenceId: Long) {
        withContext(Dispatchers.IO) {
            call(Request.Builder().url("$baseUrl/api/permissions").post(permission(deviceId, geofenceId)))
        }
    }

    /** Unlink a device from a geofence. */
    suspend fun unlinkGeofence(deviceId: Long, geofenceId: Long) {
        withContext(Dispatchers.IO) {
            // The DELETE carries the same body as the link call, because the link is named by the
            // device and geofence pair, not by its own id.
            call(Request.Builder().url("$baseUrl/api/permissions").delete(permission(deviceId, geofenceId)))
        }
    }

    /**
     * Built by hand so that only these two keys are sent, with the ids as JSON numbers.
     */
    private fun permission(deviceId: Long, geofenceId: Long) = JsonObject(
        mapOf("deviceId" to JsonPrimitive(deviceId), "geofenceId" to JsonPrimitive(geofenceId))
    ).toString().toRequestBody(JSON)

    /**
     * The notification types this server can send.
     */
    suspend fun notificatorTypes(): Set<String> = withContext(Dispatchers.IO) {
        // Collecting into a set drops duplicate types.
        json.decodeFromString(ListSerializer(Notificator.serializer()), call(Request.Builder().url("$baseUrl/api/notifications/notificators").get()))
            .mapTo(HashSet()) { it.type }
    }

    suspend fun notifications(): List<Notification> = withContext(Dispatchers.IO) {
        json.decodeFromString(ListSerializer(Notification.serializer()), call(Request.Builder().url("$baseUrl/api/notifications").get()))
    }

    suspend fun createNotification(type: String, notificators: String, description: String): Notification =
        withContext(Dispatchers.IO) {
            // always is set to true for every notification made here.
            val body = json.encodeToString(
                Notification.serializer(),
                Notification(type = type, always = true, notificators = notificators, description = description)
            ).toRequestBody(JSON)
            json.decodeFromString(Notification.serializer(), call(Request.Builder().url("$baseUrl/api/notifications").post(body)))
        }

    suspend fun deleteNotification(id: Long) {
        withContext(Dispatchers.IO) {
            call(Request.Builder().url("$baseUrl/api/notifications/$id").delete())
        }
    }

    suspend fun addNotificationToken(token: String) = editTokens { it + token }
    suspend fun removeNotificationToken(token: String) = editTokens { it - token }
}
