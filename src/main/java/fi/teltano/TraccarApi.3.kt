package fi.teltano

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class TraccarApi(
    private val baseUrl: String,
    private val client: OkHttpClient = OkHttpClient(),
    /** Supplies the session cookie, or null without a session. */
    private val cookie: () -> String?,
) {
    /**
     * Server fields missing from the models are ignored rather than failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Failed HTTP call: the status code and the server's message. */
    class ApiException(val code: Int, val detail: String = "") : Exception("HTTP $code") {
        /** A 400 answer carrying "Write access denied". */
        val writeDenied get() = code == 400 && detail.contains("Write access denied")
    }

    /** Applies [edit] to the comma-separated notificationTokens attribute of the session user. */
    private suspend fun editTokens(edit: (Set<String>) -> Set<String>) = editAttributes { attrs ->
        val before = (attrs["notificationTokens"] as? JsonPrimitive)?.contentOrNull
            .orEmpty().split(',', ' ').filter(String::isNotBlank).toSet()
        // Tokens may be separated by commas or spaces; they are always written back
        // comma-separated.
        val after = edit(before)
        when {
            // Returning the same object makes editAttributes skip the PUT.
            after == before -> attrs
            // An empty set removes the attribute instead of storing an empty string.
            after.isEmpty() -> JsonObject(attrs - "notificationTokens")
            else -> JsonObject(attrs + ("notificationTokens" to JsonPrimitive(after.joinToString(","))))
        }
    }

    /** Retention days set on the session user, or 30 when unset or not allowed. */
    suspend fun retentionDays(): Int = withContext(Dispatchers.IO) {
        val me = json.parseToJsonElement(call(Request.Builder().url("$baseUrl/api/session").get())).jsonObject
        val value = ((me["attributes"] as? JsonObject)?.get("seuranta.sailytysPaivat") as? JsonPrimitive)
            ?.contentOrNull?.toIntOrNull()
        // A null value is never in the list, so value!! only runs on a parsed number.
        if (value in RETENTION_DAYS) value!! else 30
    }

    suspend fun setRetentionDays(days: Int) {
        // Rejects other values before any network call, so retentionDays never has to fall back
        // for a value written here.
        require(days in RETENTION_DAYS) { "säilytysaika $days ei ole sallittu" }
        // Stored as a string; retentionDays reads it back with toIntOrNull.
        editAttributes { JsonObject(it + ("seuranta.sailytysPaivat" to JsonPrimitive(days.toString()))) }
    }

    private suspend fun editAttributes(edit: (JsonObject) -> JsonObject): Boolean = withContext(Dispatchers.IO) {
        val me = json.parseToJsonElement(call(Request.Builder().url("$baseUrl/api/session").get())).jsonObject
        val old = me["attributes"] as? JsonObject ?: JsonObject(emptyMap())
        val new = edit(old)
        // An edit that changes nothing returns false without sending a PUT.
        if (new == old) return@withContext false
        // A session without an id is reported as a 500 although the server sent no such status.
        val id = (me["id"] as? JsonPrimitive)?.contentOrNull ?: throw ApiException(500)
        call(
            Request.Builder().url("$baseUrl/api/users/$id")
                .put((JsonObject(me + ("attributes" to new))).toString().toRequestBody(JSON)),
        )
        true
    }

    /** WebSocket handshake request carrying the session cookie, or null without a session. */
    fun socketRequest(): Request? {
        val cookie = cookie() ?: return null
        return Request.Builder()
            .url("$baseUrl/api/socket")
            .header("Cookie", cookie)
            .build()
    }

    /** Decodes one websocket message. */
    fun parseSocketMessage(text: String): SocketMessage = json.decodeFromString<SocketMessage>(text)

    suspend fun login(email: String, password: String, code: String?): LoginResult = withContext(Dispatchers.IO) {
        val form = FormBody.Builder().add("email", email).add("password", password)
        if (code != null) form.add("code", code)
        val build = Request.Builder().url("$baseUrl/api/session").post(form.build())
        client.newCall(build.build()).execute().use { response ->
            if (response.code == 401) {
                // The TOTP challenge counts only when no code was sent; with a code, any 401 is
                // BadCredentials.
                if (code == null && response.header("WWW-Authenticate")
                        ?.contains("TOTP") == true
                ) {
                    return@withContext LoginResult.NeedsCode
                }
                return@withContext LoginResult.BadCredentials
            }
            if (!response.isSuccessful) throw ApiException(response.code)
            val user = json.decodeFromString<User>(response.body?.string().orEmpty())
            // Keeps the text between the first '=' and the first ';', so "name=abc; Path=/" gives
            // "abc". A success without Set-Cookie is still BadCredentials.
            val token = response.header("Set-Cookie")?.substringAfter("=")
                ?.substringBefore(";") ?: return@withContext LoginResult.BadCredentials
            LoginResult.Ok(user, token)
        }
    }

    suspend fun loginToken(token: String): LoginResult = withContext(Dispatchers.IO) {
        val build = Request.Builder().url("$baseUrl/api/session?token=$token").get()
        client.newCall(build.build()).execute().use { response ->
            if (!response.isSuccessful) throw ApiException(response.code)
            val cookie = response.header("Set-Cookie")?.substringAfter("=")
                ?.substringBefore(";") ?: return@withContext LoginResult.BadCredentials
            // currentUser reads the session from the cookie supplier, not from the cookie received
            // here, so the result depends on what that supplier returns at this point.
            val user = currentUser() ?: return@withContext LoginResult.BadCredentials
            LoginResult.Ok(user, cookie)
        }
    }

    /** Current user, or null when the server answers 401 or 404. */
    suspend fun currentUser(): User? = withContext(Dispatchers.IO) {
        val cookie = cookie() ?: return@withContext null
        val build = Request.Builder().url("$baseUrl/api/session").header("Cookie", cookie).get().build()
        client.newCall(build).execute().use { response ->
            if (response.isSuccessful) {
                return@use json.decodeFromString<User>(response.body?.string().orEmpty())
            }
            if (response.code == 401 || response.code == 404) return@use null
            throw ApiException(response.code)
        }
    }

    suspend fun logout() = withContext(Dispatchers.IO) {
        val cookie = cookie() ?: return@withContext
        val build = Request.Builder().url("$baseUrl/api/session")
            .header("Cookie", cookie).delete().build()
        // The status is not checked; closing releases the connection.
        client.newCall(build).execute().close()
        Unit
    }

    suspend fun createDevice(name: String, uniqueId: String, category: String = "default"): Device =
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(NewDevice.serializer(), NewDevice(name, uniqueId, category))
                .toRequestBody("application/json".toMediaType())
            json.decodeFromString<Device>(call(Request.Builder().url("$baseUrl/api/devices").post(body)))
        }

    suspend fun device(id: Long): Device? = withContext(Dispatchers.IO) {
        // An unknown id gives an empty list and so null.
        json.decodeFromString<List<Device>>(call(Request.Builder().url("$baseUrl/api/devices?id=$id").get()))
            .firstOrNull()
    }

    companion object {
        private val JSON = "application/json".toMediaType()

        /** Allowed values for the retention setting, in days. */
        val RETENTION_DAYS = listOf(7, 14, 30, 90, 180)

        /**
         * Null or unparseable text gives null instead of throwing.
         */
        fun parseTime(text: String?): Long? = try {
            text?.let { OffsetDateTime.parse(it).toInstant().toEpochMilli() }
        } catch (_: DateTimeParseException) {
            null
        }
    }
}
