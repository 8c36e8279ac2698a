package fi.teltano

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Reactive state and live updates from Traccar – shared by every screen.
 *
 * Live stream = Traccar's own WebSocket (see [listen]), opened with the authenticated
 * request from [TraccarApi.socketRequest]. A reliable connection matters, hence
 * auto-reconnect, a `live` flag for the UI, and recovering the list after a
 * reconnect/resume with a full `refresh()`.
 */
class Tilanne(
    private val api: TraccarApi,
    client: OkHttpClient,
    /**
     * Session renewal after a `NotLoggedInException`.
     * Returns `true` = re-established session → continue immediately,
     * `false` = credentials truly rejected → session expired,
     * `null` = transient error (also when renewal throws) → caller loops with backoff.
     * Default `null`.
     */
    private val uusiIstunto: suspend () -> Boolean? = { null },
) {
    @Volatile
    private var trailMillis = 0L   // 0 = off; set by setTrailMinutes
    /** WebSocket client derived from the same client, but no read timeout (the
     *  socket must stay open) + keepalive pings (silent NAT can drop an idle socket). */
    private val socketClient: OkHttpClient = client.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(30L, TimeUnit.SECONDS)
        .build()

    /** All devices except henkilöt (id → device). */
    private val _devices = MutableStateFlow<Map<Long, TraccarApi.Device>>(emptyMap())
    val devices: StateFlow<Map<Long, TraccarApi.Device>> = _devices

    /** Henkilöt (id → device) = devices with `henkilo` set. */
    private val _henkilot = MutableStateFlow<Map<Long, TraccarApi.Device>>(emptyMap())
    val henkilot: StateFlow<Map<Long, TraccarApi.Device>> = _henkilot

    private val _positions = MutableStateFlow<Map<Long, TraccarApi.Position>>(emptyMap())
    val positions: StateFlow<Map<Long, TraccarApi.Position>> = _positions

    /** Liikkeen jälki valitulta ajalta (deviceId → paikat). REST-historia +
     *  live-kasvu ([Jaljet]). Tyhjä kun Jälki pois päältä. */
    private val _trails = MutableStateFlow<Map<Long, List<TraccarApi.Position>>>(emptyMap())
    val trails: StateFlow<Map<Long, List<TraccarApi.Position>>> = _trails

    /** Groups (ryhmät) (groupId → name). Empty if the groups can't be fetched. */
    private val _groups = MutableStateFlow<Map<Long, String>>(emptyMap())
    val groups: StateFlow<Map<Long, String>> = _groups

    /** Geofence zones (turvavyöhykkeet), sorted by name (see [refreshGeofences]). */
    private val _geofences = MutableStateFlow<List<TraccarApi.Geofence>>(emptyList())
    val geofences: StateFlow<List<TraccarApi.Geofence>> = _geofences

    /** False while the initial load runs or the first load failed. */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded

    /** True while the live connection (Traccar WebSocket) is up. */
    private val _live = MutableStateFlow(false)
    val live: StateFlow<Boolean> = _live

    /** True when the session renewal reported the credentials as rejected
     *  (not a transient network outage). */
    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired

    /**
     * Main lifecycle: connect → recover list → run live updates → if live ends,
     * pause with backoff and try again.
     */
    suspend fun run() {
        var wait = FIRST_RETRY_MS
        while (true) {
            try {
                refresh()                  // recover after resume / first time / reconnect
                // Socket was opened → reset backoff, brief outages don't accumulate.
                if (listen()) wait = FIRST_RETRY_MS
            } catch (e: CancellationException) {
                // UI holds only reactive values; on stop, the socket is closed and state reset.
                throw e
            } catch (e: TraccarApi.NotLoggedInException) {
                // Session expired: do NOT retry with the same loop but renew the session.
                val uusittu = try {
                    uusiIstunto()
                } catch (ce: CancellationException) {
                    // Rethrown so that stopping run() is not turned into a transient `null` and
                    // retried.
                    throw ce
                } catch (_: Exception) {
                    null
                }
                when (uusittu) {
                    true -> wait = FIRST_RETRY_MS   // renewed → connect immediately again
                    false -> {                      // truly rejected → session expired
                        _sessionExpired.value = true
                        return
                    }
                    null -> Unit                    // network/unknown → slow retry below
                }
            } catch (_: Exception) {
                // Connection unavailable or dropped → retry with backoff.
            } finally {
                // Runs on every exit, cancellation included, so the UI never keeps showing a live
                // connection that is gone.
                _live.value = false
            }
            // Every path that neither returns nor rethrows reaches this delay, including a clean
            // close and a renewed session.
            delay(wait)
            // The backoff doubles and is capped: 2 000, 4 000, 8 000, 16 000, then 30 000 ms from
            // then on.
            wait = (wait * 2).coerceAtMost(MAX_RETRY_MS)
        }
    }

    /**
     * Pull the full current state (reconnect, startup, resume from
     * background): devices, henkilöt, groups, geofences and the newest
     * position per device.
     */
    suspend fun refresh() {
        val all = api.devices()
        // Henkilöt listataan erikseen; laitteet ovat kaikki muut.
        val devices = all.filter { !it.henkilo }.associateBy { it.id }
        _henkilot.value = all.filter { it.henkilo }.associateBy { it.id }
        val positions = api.positions()
        val groups = try {
            // Only ApiException is absorbed. Other failures propagate to run() and trigger a
            // retry.
            api.groups().associate { it.id to it.name }
        } catch (_: TraccarApi.ApiException) {
            // Some systems can forbid readonly users from /groups.
            // Do not break map view; devices load without group headers.
            emptyMap()
        }
        _devices.value = devices
        _groups.value = groups
        // Geofences fail quietly (see refreshGeofences).
        refreshGeofences()
        // Positions and trails are kept only for devices still listed.
        _positions.update { cur -> Jaljet.latest(cur.filterKeys { it in devices }, positions.filter { it.deviceId in devices }) }
        _trails.update { it.filterKeys { id -> id in devices } }
        // Set only when the whole refresh has succeeded. If the first load fails, it stays false.
        _loaded.value = true
    }

    /**
     * Refresh geofence zones (run from refresh). Silent if /geofences fails —
     * zones are a non-critical overlay.
     */
    suspend fun refreshGeofences() {
        try {
            // Lowercasing makes the order ignore case.
            _geofences.value = api.geofences().sortedBy { it.name.lowercase() }
        } catch (_: TraccarApi.ApiException) {
            // Keep current layers as-is.
        }
    }

    /**
     * Liikkeen jälki ajalta: 0 = pois (tyhjät polut), muuten hae jokaisen laitteen reitti
     * REST:stä [now - n min; now] ja aseta poluksi (trimmattuna alkuhetkeen).
     * Reitin haun virhe tyhjentää vain sen laitteen polun, ei koko listaa.
     */
    suspend fun setTrailMinutes(minutes: Int) {
        // The multiplication is Int × Long, so it cannot overflow Int. For example, 30 minutes
        // gives 1 800 000 ms.
        trailMillis = minutes * 60_000L
        if (minutes <= 0) {
            _trails.value = emptyMap()
            return
        }
        // The window is [to − trailMillis, to]. With 15 minutes, `from` is exactly 900 s before
        // `to`, at whole seconds.
        val to = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val from = to.minusMillis(trailMillis)
        val fetched = HashMap<Long, List<TraccarApi.Position>>()
        for (id in _devices.value.keys) {
            fetched[id] = try {
                api.route(id, from, to)
            } catch (e: CancellationException) {
                // Cancellation must pass through, because the catch below would otherwise swallow
                // it as a failed route.
                throw e
            } catch (_: Exception) {
                emptyList()
            }
        }
        // Points fetched from before `from` are cut off, and live appends later use the same kind
        // of cutoff.
        _trails.value = Jaljet.trim(fetched, from.toEpochMilli())
    }

    /**
     * Open Traccar socket and keep it open until close.
     * Treat callback failures as "disconnected" - caller ([run]) will recover by retrying.
     * @return true if the socket was opened.
     */
    private suspend fun listen(): Boolean {
        // A missing authenticated request is handled like a rejected handshake, which leads to
        // session renewal in run().
        val request = api.socketRequest()
            ?: throw TraccarApi.NotLoggedInException()
        // These flags are written on OkHttp's callback thread and read only after the coroutine
        // resumes.
        var opened = false; var expired = false
        suspendCancellableCoroutine<Unit> { cont ->
            val ws = socketClient.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    opened = true; _live.value = true
                }
                override fun onMessage(webSocket: WebSocket, text: String) = handle(text)
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    _live.value = false; webSocket.close(1000, null)
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    _live.value = false; cont.resume(Unit)
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    _live.value = false
                    // Expired session: socket returns 401/403 and handshake fails.
                    // Detect → throw NotLoggedInException to run() for session renewal.
                    if (response?.code == 401 || response?.code == 403) expired = true
                    cont.resume(Unit)
                }
            })
            // Stopping the coroutine closes the socket with normal closure code 1000; the other
            // callbacks need no cleanup of their own.
            cont.invokeOnCancellation { ws.close(1000, "pysäytä") }
        }
        // Checked only after the suspension ends, so the exception is thrown in run()'s coroutine
        // and not on the callback thread.
        if (expired) throw TraccarApi.NotLoggedInException()
        return opened
    }

    /** Apply one socket event to model (devices / henkilöt / positions). */
    private fun handle(text: String) {
        val msg = try {
            api.parseSocketMessage(text)
        } catch (_: IllegalArgumentException) {
            // An unparseable message is skipped, and the socket stays open.
            return
        }

        // Laitteiden päivitykset: henkilöt erilleen, muut _devices.
        msg.devices?.takeIf { it.isNotEmpty() }?.let { updates ->
            val (hen, lait) = updates.partition { it.henkilo }
            if (lait.isNotEmpty()) _devices.update { it + lait.associateBy { p -> p.id } }
            if (hen.isNotEmpty()) _henkilot.update { it + hen.associateBy { p -> p.id } }
        }

        // Henkilöiden paikat ohitetaan; jälki kasvaa vain kun Jälki on päällä.
        msg.positions?.let { updates ->
            val kartalle = updates.filter { it.deviceId !in _henkilot.value }
            if (kartalle.isNotEmpty()) {
                _positions.update { cur -> Jaljet.latest(cur, kartalle) }
                // Read the volatile window once so the check and the cutoff use the same value
                // even if setTrailMinutes runs meanwhile.
                val ikkuna = trailMillis
                if (ikkuna > 0) _trails.update { cur ->
                    Jaljet.append(cur, kartalle, System.currentTimeMillis() - ikkuna)
                }
            }
        }
    }

    private companion object {
        /** Exponential retry delay: start and maximum. */
        const val FIRST_RETRY_MS = 2_000L
        const val MAX_RETRY_MS = 30_000L
    }
}

/**
 * Suspends until tilanne.run() completes and returns its result unchanged.
 */
suspend fun runTilanne(tilanne: Tilanne) = tilanne.run()

suspend fun refreshTilanne(tilanne: Tilanne) {
    try {
        tilanne.refresh()
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; other failures are ignored.
        throw cancelled
    } catch (_: Exception) {
    }
}
