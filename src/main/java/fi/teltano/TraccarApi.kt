package fi.teltano

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class TraccarApi(
    private val baseUrl: String,
    private val client: OkHttpClient,
    private val cookie: () -> String?,
) {

    class ApiException(val code: Int, val detail: String = "") : Exception("HTTP $code") {
        /**
         * True only for a 400 whose detail contains that phrase; any other status is never a write
         * denial.
         */
        val writeDenied: Boolean get() = code == 400 && detail.contains("Write access denied")
    }
    class NotLoggedInException : Exception("Ei kirjautunut")

    companion object {
        const val DEFAULT_RETENTION_DAYS = 30
        const val RETENTION_KEY = "seuranta.sailytysPaivat"
        private val JSON = "application/json".toMediaType()
        /**
         * The choices include DEFAULT_RETENTION_DAYS (30).
         */
        val RETENTION_DAYS = listOf(1, 7, 30, 90)

        /** Parses an ISO-8601 offset timestamp to epoch millis; null when missing or malformed. */
        fun parseTime(text: String?): Long? = text?.let {
            try {
                OffsetDateTime.parse(it).toInstant().toEpochMilli()
            } catch (e: DateTimeParseException) {
                null
            }
        }
    }

    /**
     * Ignoring unknown keys lets responses carry fields the models do not declare without decoding
     * throwing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * OkHttp's execute() blocks, so each call runs on the IO dispatcher.
     */
    suspend fun devices(): List<Device> = withContext(Dispatchers.IO) {
        json.decodeFromString(ListSerializer(Device.serializer()), call(Request.Builder().url("$baseUrl/api/devices").get()))
    }

    suspend fun positions(): List<Position> = withContext(Dispatchers.IO) {
        json.decodeFromString(ListSerializer(Position.serializer()), call(Request.Builder().url("$baseUrl/api/positions").get()))
    }

    suspend fun route(deviceId: Long, from: Instant, to: Instant): List<Position> =
        withContext(Dispatchers.IO) {
            // Instant.toString() gives ISO-8601 in UTC with a trailing Z, and addQueryParameter
            // percent-encodes it.
            val url = "$baseUrl/api/positions".toHttpUrl().newBuilder()
                .addQueryParameter("deviceId", deviceId.toString())
                .addQueryParameter("from", from.toString())
                .addQueryParameter("to", to.toString())
                .build()
            json.decodeFromString(ListSerializer(Position.serializer()), call(Request.Builder().url(url).get()))
        }

    suspend fun gpx(deviceId: Long, from: Instant, to: Instant): ByteArray =
        withContext(Dispatchers.IO) {
            // With no session cookie this throws before any request is sent.
            val session = cookie() ?: throw NotLoggedInException()
            val url = "$baseUrl/api/positions/gpx".toHttpUrl().newBuilder()
                .addQueryParameter("deviceId", deviceId.toString())
                .addQueryParameter("from", from.toString())
                .addQueryParameter("to", to.toString())
                .build()
            client.newCall(
                Request.Builder().url(url)
                    .header("Cookie", session)
                    .header("Accept", "application/gpx+xml")
                    .get()
                    .build()
            ).execute().use { response ->
                if (response.code == 401) throw NotLoggedInException()
                if (!response.isSuccessful) throw ApiException(response.code)
                // A missing body gives an empty array rather than null.
                response.body?.bytes() ?: ByteArray(0)
            }
        }

    suspend fun groups(): List<Group> = withContext(Dispatchers.IO) {
        json.decodeFromString(ListSerializer(Group.serializer()), call(Request.Builder().url("$baseUrl/api/groups").get()))
    }

    // Fetched without the session cookie.
    suspend fun server(): Server = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$baseUrl/api/server")
            .header("Accept", "application/json")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ApiException(response.code)
            json.decodeFromString(Server.serializer(), response.body?.string() ?: "")
        }
    }

    // ---- Laitteen laiterekisteri ----

    suspend fun renameDevice(id: Long, name: String) {
        withContext(Dispatchers.IO) {
            // The device is read as raw JSON rather than as Device, so the PUT below sends back
            // every field as fetched, including ones Device does not declare, with only name
            // replaced.
            val body = json.parseToJsonElement(call(Request.Builder().url("$baseUrl/api/devices/$id").get())).jsonObject
            val updated = JsonObject(body + ("name" to JsonPrimitive(name)))
            call(Request.Builder().url("$baseUrl/api/devices/$id")
                .put(updated.toString().toRequestBody("application/json".toMediaType())))
        }
    }

    suspend fun changeUniqueId(id: Long, uniqueId: String) {
        withContext(Dispatchers.IO) {
            // Same read-modify-write as renameDevice: only uniqueId changes and every other
            // fetched field is sent back as it was.
            val body = json.parseToJsonElement(call(Request.Builder().url("$baseUrl/api/devices/$id").get())).jsonObject
            val updated = JsonObject(body + ("uniqueId" to JsonPrimitive(uniqueId)))
            call(Request.Builder().url("$baseUrl/api/devices/$id")
                .put(updated.toString().toRequestBody("application/json".toMediaType())))
        }
    }

}
