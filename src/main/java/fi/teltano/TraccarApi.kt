/*
 * Wraps a Traccar server's REST endpoints in suspend functions that run blocking OkHttp calls on
 * the IO dispatcher and decode JSON with a lenient Json instance. Most authenticated requests go
 * through call. It reads the session cookie from the supplied lambda on every request, turns a
 * missing cookie or a 401 into NotLoggedInException and other failures into ApiException, and
 * returns the body text. Device and user edits are read-modify-write: the full JSON object is
 * fetched, one key is replaced, and the whole object is PUT back, so fields this client does not
 * model are kept. Login, token login, session check, logout, server info and GPX export build
 * their own requests and read status codes themselves.
 */
package fi.teltano

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin client for Traccar's REST API.
 */
class TraccarApi(
    private val baseUrl: String,
    private val client: OkHttpClient,
    private val cookie: () -> String?,
) {

    /**
     * When raised from call, detail holds at most the first 300 characters of the error body; the
     * other paths leave it empty.
     */
    class ApiException(val code: Int, val detail: String = "") : Exception("HTTP $code") {
        /**
         * True only for a 400 whose body contains that exact phrase, so a write refusal can be
         * told apart from other bad requests.
         */
        val writeDenied: Boolean get() = code == 400 && detail.contains("Write access denied")
    }
    /**
     * Raised when the cookie lambda yields null or the server answers 401, both meaning no usable
     * session.
     */
    class NotLoggedInException : Exception("Ei kirjautunut")

    companion object {
        /**
         * Fallback for retentionDays when the stored value is missing, not an integer, or not one
         * of RETENTION_DAYS.
         */
        const val DEFAULT_RETENTION_DAYS = 30
        /**
         * Attribute key on the session user's attributes object; its value is written as a string,
         * e.g. "7".
         */
        const val RETENTION_KEY = "seuranta.sailytysPaivat"
        private val JSON = "application/json".toMediaType()
        /**
         * The only accepted retention values: setRetentionDays rejects others, and retentionDays
         * replaces any other stored value with the default.
         */
        val RETENTION_DAYS = listOf(1, 7, 30, 90)

        /** Parses an ISO-8601 offset timestamp to epoch millis; null when missing or malformed. */
        fun parseTime(text: String?): Long? = text?.let {
            try {
                // Requires an explicit offset; a local timestamp without one throws
                // DateTimeParseException and becomes null.
                OffsetDateTime.parse(it).toInstant().toEpochMilli()
            } catch (e: DateTimeParseException) {
                null
            }
        }
    }

    /**
     * ignoreUnknownKeys lets the data classes below declare only the fields they read; extra
     * server fields are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Shared path for cookie-authenticated JSON requests: adds the Cookie and Accept headers, runs
     * synchronously, and returns the body text, so callers must already be on a background
     * dispatcher.
     */
    private fun call(builder: Request.Builder): String {
        val c = cookie() ?: throw NotLoggedInException()
        val req = builder.header("Cookie", c).header("Accept", "application/json").build()
        // use closes the response on every exit, including the throws below.
        client.newCall(req).execute().use { resp ->
            if (resp.code == 401) throw NotLoggedInException()
            // The error body is read here only for ApiException.detail and is cut to 300
            // characters.
            if (!resp.isSuccessful) throw ApiException(resp.code, resp.body?.string().orEmpty().take(300))
            return resp.body?.string().orEmpty()
        }
    }

    suspend fun devices(): List<Device> = withContext(Dispatchers.IO) {
        json.decodeFromString(ListSerializer(Device.serializer()), call(Request.Builder().url("$baseUrl/api/devices").get()))
    }

    suspend fun positions(): List<Position> = withContext(Dispatchers.IO) {
        json.decodeFromString(ListSerializer(Position.serializer()), call(Request.Builder().url("$baseUrl/api/positions").get()))
    }

    suspend fun route(deviceId: Long, from: Instant, to: Instant): List<Position> =
        withContext(Dispatchers.IO) {
            // HttpUrl's builder percent-encodes the parameters; Instant.toString gives ISO-8601 in
            // UTC with a trailing Z.
            val url = "$baseUrl/api/positions".toHttpUrl().newBuilder()
                .addQueryParameter("deviceId", deviceId.toString())
                .addQueryParameter("from", from.toString())
                .addQueryParameter("to", to.toString())
                .build()
            json.decodeFromString(ListSerializer(Position.serializer()), call(Request.Builder().url(url).get()))
        }

    suspend fun gpx(deviceId: Long, from: Instant, to: Instant): ByteArray =
        withContext(Dispatchers.IO) {
            // Bypasses call because the result is raw bytes and the Accept type is GPX, so an
            // ApiException from here carries no detail text.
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
                // A successful response without a body yields an empty array instead of null.
                response.body?.bytes() ?: ByteArray(0)
            }
        }

    suspend fun groups(): List<Group> = withContext(Dispatchers.IO) {
        json.decodeFromString(ListSerializer(Group.serializer()), call(Request.Builder().url("$baseUrl/api/groups").get()))
    }

    // Fetched without the session cookie.
    suspend fun server(): Server = withContext(Dispatchers.IO) {
        // Sent without the session cookie, so it can run before login; there is no 401 branch, so
        // any failure becomes ApiException.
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
            // Fetches the full device object first so the PUT carries every existing field
            // unchanged except name.
            val body = json.parseToJsonElement(call(Request.Builder().url("$baseUrl/api/devices/$id").get())).jsonObject
            // Map plus pair replaces the existing name key and keeps all other keys.
            val updated = JsonObject(body + ("name" to JsonPrimitive(name)))
            call(Request.Builder().url("$baseUrl/api/devices/$id")
                .put(updated.toString().toRequestBody(JSON)))
        }
    }

    /**
     * Same fetch-then-PUT pattern as renameDevice, but it replaces uniqueId.
     */
    suspend fun changeUniqueId(id: Long, uniqueId: String) {
        withContext(Dispatchers.IO) {
            val body = json.parseToJsonElement(call(Request.Builder().url("$baseUrl/api/devices/$id").get())).jsonObject
            val updated = JsonObject(body + ("uniqueId" to JsonPrimitive(uniqueId)))
            call(Request.Builder().url("$baseUrl/api/devices/$id")
                .put(updated.toString().toRequestBody(JSON)))
        }
    }

    suspend fun deleteDevice(id: Long) {
        withContext(Dispatchers.IO) {
            call(Request.Builder().url("$baseUrl/api/devices/$id").delete())
        }
    }

    suspend fun geofences(): List<Geofence> = withContext(Dispatchers.IO) {
        json.decodeFromString(ListSerializer(Geofence.serializer()), call(Request.Builder().url("$baseUrl/api/geofences").get()))
    }

    /** The geofences a device is linked to. */
    suspend fun deviceGeofences(deviceId: Long): List<Geofence> = withContext(Dispatchers.IO) {
        // Filters on the server by deviceId query parameter instead of fetching all geofences.
        json.decodeFromString(ListSerializer(Geofence.serializer()), call(Request.Builder().url("$baseUrl/api/geofences?deviceId=$deviceId").get()))
    }

    suspend fun createGeofence(name: String, area: String): Geofence = withContext(Dispatchers.IO) {
        // The body is sent with id 0; the decoded response carries the id the server assigned.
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
            // Linking and unlinking send the same JSON body to /api/permissions and differ only in
            // the method, POST or DELETE.
            call(Request.Builder().url("$baseUrl/api/permissions").post(permission(deviceId, geofenceId)))
        }
    }

    /** Unlink a device from a geofence. */
    suspend fun unlinkGeofence(deviceId: Long, geofenceId: Long) {
        withContext(Dispatchers.IO) {
            call(Request.Builder().url("$baseUrl/api/permissions").delete(permission(deviceId, geofenceId)))
        }
    }

    /**
     * The ids become JSON numbers, e.g. {"deviceId":5,"geofenceId":9}.
     */
    private fun permission(deviceId: Long, geofenceId: Long) = JsonObject(
        mapOf("deviceId" to JsonPrimitive(deviceId), "geofenceId" to JsonPrimitive(geofenceId))
    ).toString().toRequestBody(JSON)

    /**
     * The notification types this server can send.
     */
    suspend fun notificatorTypes(): Set<String> = withContext(Dispatchers.IO) {
        // Only each notificator's type is decoded, and collecting into a HashSet merges repeated
        // types.
        json.decodeFromString(ListSerializer(Notificator.serializer()), call(Request.Builder().url("$baseUrl/api/notifications/notificators").get()))
            .mapTo(HashSet()) { it.type }
    }

    suspend fun notifications(): List<Notification> = withContext(Dispatchers.IO) {
        json.decodeFromString(ListSerializer(Notification.serializer()), call(Request.Builder().url("$baseUrl/api/notifications").get()))
    }

    suspend fun createNotification(type: String, notificators: String, description: String): Notification =
        withContext(Dispatchers.IO) {
            // always is set to true on every notification this client creates.
            val body = json.encodeToString(
                Notification.serializer(),
                Notification(type = type, always = true, notificators = notificators, description = description)
            ).toRequestBody(JSON)
            // The returned object comes from the server's response, so its id is the one the
            // server assigned.
            json.decodeFromString(Notification.serializer(), call(Request.Builder().url("$baseUrl/api/notifications").post(body)))
        }

    suspend fun deleteNotification(id: Long) {
        withContext(Dispatchers.IO) {
            call(Request.Builder().url("$baseUrl/api/notifications/$id").delete())
        }
    }

    /**
     * Adding a token that is already present leaves the set unchanged, so no PUT is sent and the
     * result is false; removing an absent token behaves the same way.
     */
    suspend fun addNotificationToken(token: String) = editTokens { it + token }
    suspend fun removeNotificationToken(token: String) = editTokens { it - token }

    /** Applies [edit] to the comma-separated notificationTokens attribute of the session user. */
    private suspend fun editTokens(edit: (Set<String>) -> Set<String>) = editAttributes { attrs ->
        val before = (attrs["notificationTokens"] as? JsonPrimitive)?.contentOrNull
            .orEmpty().split(',', ' ').filter(String::isNotBlank).toSet()
        // The current value is split on commas and spaces and blank pieces are dropped, e.g. "a,
        // b" gives {a, b}, so mixed separators and duplicates do not create phantom tokens.
        val after = edit(before)
        when {
            // Returning the same object makes editAttributes skip the PUT. A stored "a, b" is left
            // as written when the set does not change.
            after == before -> attrs
            // The last token removed drops the key entirely instead of storing an empty string.
            after.isEmpty() -> JsonObject(attrs - "notificationTokens")
            else -> JsonObject(attrs + ("notificationTokens" to JsonPrimitive(after.joinToString(","))))
        }
    }

    /** Retention days set on the session user, or DEFAULT_RETENTION_DAYS when unset or not allowed. */
    suspend fun retentionDays(): Int = withContext(Dispatchers.IO) {
        // Reads the session user's attributes; the value may be a string or a number, because
        // contentOrNull returns the text of either.
        val me = json.parseToJsonElement(call(Request.Builder().url("$baseUrl/api/session").get())).jsonObject
        val value = ((me["attributes"] as? JsonObject)?.get(RETENTION_KEY) as? JsonPrimitive)
            ?.contentOrNull?.toIntOrNull()
        // null is never in RETENTION_DAYS, so the non-null assertion runs only for an accepted
        // value; e.g. "14" or "x" gives 30.
        if (value in RETENTION_DAYS) value!! else DEFAULT_RETENTION_DAYS
    }

    suspend fun setRetentionDays(days: Int) {
        // Rejects with IllegalArgumentException before any request is made.
        require(days in RETENTION_DAYS) { "säilytysaika $days ei ole sallittu" }
        // The value is stored as a string; setting the current value changes nothing, so no PUT
        // follows.
        editAttributes { JsonObject(it + (RETENTION_KEY to JsonPrimitive(days.toString()))) }
    }

    /**
     * Loads the session user, applies edit to its attributes, and PUTs the whole user object to
     * /api/users/{id}. Returns false without writing when edit returns an equal object, true after
     * a successful PUT.
     */
    private suspend fun editAttributes(edit: (JsonObject) -> JsonObject): Boolean = withContext(Dispatchers.IO) {
        val me = json.parseToJsonElement(call(Request.Builder().url("$baseUrl/api/session").get())).jsonObject
        // A user without an attributes object is treated as having an empty one.
        val old = me["attributes"] as? JsonObject ?: JsonObject(emptyMap())
        val new = edit(old)
        // JsonObject equality compares content, so an edit that rebuilds identical attributes
        // still counts as no change.
        if (new == old) return@withContext false
        // With no id in the session response there is no user URL to PUT to, so a synthetic 500 is
        // raised.
        val id = (me["id"] as? JsonPrimitive)?.contentOrNull ?: throw ApiException(500)
        call(
            Request.Builder().url("$baseUrl/api/users/$id")
                .put((JsonObject(me + ("attributes" to new))).toString().toRequestBody(JSON)),
        )
        true
    }

    /** WebSocket handshake request carrying the session cookie, or null without a session. */
    fun socketRequest(): Request? {
        // Returns null instead of throwing, unlike call, so the caller decides whether to open the
        // socket.
        val cookie = cookie() ?: return null
        return Request.Builder()
            .url("$baseUrl/api/socket")
            .header("Cookie", cookie)
            .build()
    }

    /** Decodes one websocket message. */
    fun parseSocketMessage(text: String): SocketMessage = json.decodeFromString<SocketMessage>(text)


    /**
     * Kirjautuu sähköpostilla ja salasanalla; [code] on kaksivaiheisen tunnistuksen koodi,
     * jos palvelin on pyytänyt sitä.
     */
    suspend fun login(
        email: String,
        password: String,
        code: String?,
    ): LoginResult = withContext(Dispatchers.IO) {
        // Form-encoded POST with no cookie; the session comes from the Set-Cookie headers of the
        // response.
        val form = FormBody.Builder()
            .add("email", email)
            .add("password", password)
        // Sent only on the second attempt, after a NeedsCode result.
        if (code != null) form.add("code", code)
        val request = Request.Builder()
            .url("$baseUrl/api/session")
            .post(form.build())
            .build()
        client.newCall(request).execute().use { response ->
            when {
                response.isSuccessful -> {
                    // Every Set-Cookie header is passed on raw; this class does not store them,
                    // and later calls see the session only through the cookie lambda.
                    val setCookies = response.headers("Set-Cookie")
                    val body = response.body?.string().orEmpty()
                    LoginResult.Success(setCookies, json.decodeFromString(User.serializer(), body))
                }

                // A 401 whose WWW-Authenticate is exactly "TOTP" asks for a second factor rather
                // than signalling a bad password.
                response.code == 401 && response.header("WWW-Authenticate") == "TOTP" ->
                    LoginResult.NeedsCode

                // Any other 401 counts as a bad email or password; non-401 failures throw.
                response.code == 401 -> LoginResult.WrongCredentials
                else -> throw ApiException(response.code)
            }
        }
    }

    /**
     * Kirjautuu tokenilla. "JSESSIONID="-alkuinen syöte lähetetään sellaisenaan evästeenä,
     * muu syöte token-kyselyparametrina.
     */
    suspend fun loginToken(token: String): LoginResult = withContext(Dispatchers.IO) {
        // A value with this prefix is replayed as the Cookie header; anything else goes as the
        // token query parameter.
        val evaste = token.takeIf { it.startsWith("JSESSIONID=") }
        val request = if (evaste != null) {
            Request.Builder().url("$baseUrl/api/session").header("Cookie", evaste).get().build()
        } else {
            Request.Builder()
                .url("$baseUrl/api/session".toHttpUrl().newBuilder().addQueryParameter("token", token).build())
                .get().build()
        }
        client.newCall(request).execute().use { response ->
            when {
                response.isSuccessful -> {
                    // When a cookie was replayed the server may send no new one, so a header is
                    // built from it, e.g. "JSESSIONID=abc" becomes "JSESSIONID=abc; Path=/".
                    val setCookies = evaste?.let { listOf("$it; Path=/") } ?: response.headers("Set-Cookie")
                    val body = response.body?.string().orEmpty()
                    LoginResult.Success(setCookies, json.decodeFromString(User.serializer(), body))
                }
                // Every rejection status here counts as a bad token; this path never returns
                // NeedsCode.
                response.code in listOf(400, 401, 403, 404) -> LoginResult.WrongCredentials
                else -> throw ApiException(response.code)
            }
        }
    }

    /** Current user, or null when the server answers 401 or 404. */
    suspend fun currentUser(): User? = withContext(Dispatchers.IO) {
        // No request is made without a cookie.
        val cookie = cookie() ?: return@withContext null
        val request = Request.Builder().url("$baseUrl/api/session").header("Cookie", cookie).get().build()
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                // return@use makes the decoded user the value of the use block, and so of
                // withContext.
                return@use json.decodeFromString<User>(response.body?.string().orEmpty())
            }
            // These statuses mean no valid session and give null; any other failure throws.
            if (response.code == 401 || response.code == 404) return@use null
            throw ApiException(response.code)
        }
    }

    /**
     * Sends DELETE /api/session and closes the response without checking its status; only network
     * errors from execute reach the caller.
     */
    suspend fun logout() = withContext(Dispatchers.IO) {
        val cookie = cookie() ?: return@withContext
        val request = Request.Builder().url("$baseUrl/api/session")
            .header("Cookie", cookie).delete().build()
        client.newCall(request).execute().close()
    }

    suspend fun createDevice(name: String, uniqueId: String, category: String = "default"): Device =
        withContext(Dispatchers.IO) {
            // NewDevice carries only name, uniqueId and category; the server supplies the rest of
            // the returned Device.
            val body = json.encodeToString(NewDevice.serializer(), NewDevice(name, uniqueId, category))
                .toRequestBody(JSON)
            json.decodeFromString<Device>(call(Request.Builder().url("$baseUrl/api/devices").post(body)))
        }

    suspend fun device(id: Long): Device? = withContext(Dispatchers.IO) {
        // The id filter still returns a list; an empty list yields null.
        json.decodeFromString<List<Device>>(call(Request.Builder().url("$baseUrl/api/devices?id=$id").get()))
            .firstOrNull()
    }

    /** Traccarin laitemalli. */
    @Serializable
    data class Device(
        val id: Long,
        val name: String,
        val uniqueId: String = "",
        val status: String? = null,
        val lastUpdate: String? = null,
        val groupId: Long = 0,
        val category: String? = null,
        val attributes: JsonObject = JsonObject(emptyMap())
    ) {
        /**
         * True only for the exact status "online"; null or any other status gives false.
         */
        val online get() = status == "online"
        /**
         * True only when category is exactly "person".
         */
        val henkilo get() = category == "person"
    }

    /**
     * Position decodes the server's JSON; only deviceId, latitude and longitude have no default
     * and must be present.
     */
    @Serializable
    data class Position(
        val id: Long = 0,
        val deviceId: Long,
        val latitude: Double,
        val longitude: Double,
        val speed: Double = 0.0, // knots
        val course: Double = 0.0,
        val accuracy: Double = 0.0,
        val altitude: Double = 0.0,
        val fixTime: String? = null,
        val attributes: JsonObject = JsonObject(emptyMap())
    ) {
        /**
         * Knots to km/h, e.g. 10 knots gives 18.52.
         */
        val speedKmh: Double get() = speed * 1.852
        /**
         * The attribute is read as a number and rounded, e.g. 87.6 gives 88; a missing or
         * non-numeric value gives null.
         */
        val batteryLevel: Int? get() = (attributes["batteryLevel"] as? JsonPrimitive)?.doubleOrNull?.roundToInt()
        /**
         * Recomputed on each access; a missing or offset-less fixTime gives null.
         */
        val fixMillis: Long? get() = parseTime(fixTime)
    }

    /**
     * Request body for createDevice only, so the create call does not send id, status or
     * attributes.
     */
    @Serializable
    private data class NewDevice(val name: String, val uniqueId: String, val category: String)

    /** Traccarin ilmoitus. */
    @Serializable
    data class Notification(
        val id: Long = 0,
        val type: String,
        val always: Boolean = false,
        val notificators: String? = null,
        val description: String? = null,
    ) {
        /** Lähetetäänkö tämä ilmoitus myös push-ilmoituksena? */
        val firebase: Boolean get() = notificators.orEmpty().split(',').any { it.trim() == "firebase" }
    }

    /**
     * Only type is decoded from each notificator entry; other fields are ignored.
     */
    @Serializable
    private data class Notificator(val type: String)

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
     * Every field has a default, so a sparse server response still decodes.
     */
    @Serializable
    data class Server(
        val latitude: Double = 0.0,
        val longitude: Double = 0.0,
        val zoom: Int = 0,
        val attributes: JsonObject = JsonObject(emptyMap())
    ) {
        val mmlKey: String?
            get() {
                // A non-string primitive is returned as its text; a missing key or a non-primitive
                // gives null.
                val raw = (attributes["mmlKey"] as? JsonPrimitive)?.contentOrNull
                // A blank value is treated the same as a missing key.
                return raw?.takeIf { it.isNotBlank() }
            }
    }

    /**
     * Both lists are optional: a message carrying only positions leaves devices null, and a
     * message with neither key decodes with both null.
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

    /**
     * Only id, name and the administrator flag are decoded from the user objects returned by login
     * and the session endpoint.
     */
    @Serializable
    data class User(val id: Long, val name: String, val administrator: Boolean = false)

    /** Traccarin alue (geofence); [area] on WKT-muodossa. */
    @Serializable
    data class Geofence(val id: Long = 0, val name: String, val area: String)

    @Serializable
    data class Group(val id: Long, val name: String)

    /** Kirjautumisen tulos: [Success] kantaa palvelimen Set-Cookie-otsakkeet. */
    sealed interface LoginResult {
        /**
         * setCookies holds the raw headers, or the header built from a replayed cookie.
         */
        data class Success(val setCookies: List<String>, val user: User) : LoginResult
        /**
         * Returned only by login, when the server asks for a TOTP code; call login again with code
         * set.
         */
        data object NeedsCode : LoginResult
        /**
         * Returned by login for a plain 401 and by loginToken for 400, 401, 403 or 404.
         */
        data object WrongCredentials : LoginResult
    }
}
