/*
 * Holds the group list and the map's devices, latest positions and trails as StateFlows, kept
 * current by a polling loop. run() clears everything when the API identifier changes, reloads the
 * group list every fourth round, and fetches map data only while some group has dogs. paivita()
 * replaces devices and positions and extends each device's one-hour trail. A failed round is
 * skipped; cancellation still ends the loop.
 */
package fi.teltano

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Porukkojen tila: porukkalista sekä kartan laitteet, sijainnit ja jäljet.
 */
class PorukanTila(private val api: PorukkaApi) {
    /** Kun porukkalista on päivittynyt. */
    var onLista: ((List<Porukka>) -> Unit)? = null

    private val _porukat = MutableStateFlow<List<Porukka>>(emptyList())
    val porukat: StateFlow<List<Porukka>> = _porukat

    private val _devices = MutableStateFlow<Map<Long, TraccarApi.Device>>(emptyMap())
    val devices: StateFlow<Map<Long, TraccarApi.Device>> = _devices

    private val _positions = MutableStateFlow<Map<Long, TraccarApi.Position>>(emptyMap())
    val positions: StateFlow<Map<Long, TraccarApi.Position>> = _positions

    private val _trails = MutableStateFlow<Map<Long, List<TraccarApi.Position>>>(emptyMap())
    val trails: StateFlow<Map<Long, List<TraccarApi.Position>>> = _trails

    /** Vaihdettu tunniste → tyhjää edellisen tunnisteen tiedot. */
    private var tunnisteella: String? = null

    fun nollaa() {
        _porukat.value = emptyList()
        _devices.value = emptyMap()
        _positions.value = emptyMap()
        _trails.value = emptyMap()
    }

    /** Silmukka — 15 s kierrosten välissä. */
    suspend fun run() {
        var kierros = 0
        while (true) {
            val tunniste = api.tunniste
            // A changed identifier, including a change to or from null, clears the old system's
            // data.
            if (tunniste != tunnisteella) {
                nollaa()
                tunnisteella = tunniste
                kierros = 0 // heti uuteen järjestelmään porukkalistasta
            }
            try {
                // With rounds 15 s apart, rounds 0, 4, 8… reload the list, so about every 60 s.
                if (kierros % 4 == 0) { // joka neljännellä kierroksella porukkalista
                    paivitaLista()
                }
                if (_porukat.value.none { it.koirat.isNotEmpty() }) {
                    // ei yhtään koiraa → ei haeta Traccar-tietoja
                    _devices.value = emptyMap()
                    _positions.value = emptyMap()
                    _trails.value = emptyMap()
                } else {
                    paivita()
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation stops the loop instead of being
                // swallowed by the generic catch below.
                throw e
            } catch (_: Exception) {
                // virhe haussa — yritetään uudelleen seuraavalla kierroksella
            }
            kierros++
            delay(POLL_MS)
        }
    }

    suspend fun paivitaLista() {
        // When the API is not in use, all state is cleared and onLista is not called.
        if (!api.kaytossa) { nollaa(); return }
        _porukat.value = api.lista()
        onLista?.invoke(_porukat.value)
    }

    private suspend fun paivita() {
        val kartta = api.kartta()
        val devices = kartta.laitteet.associateBy { it.id }
        val raja = System.currentTimeMillis() - TRAIL_MS
        // Positions whose device is not in this response are dropped.
        val uudet = kartta.sijainnit.filter { it.deviceId in devices }
        _devices.value = devices
        _positions.value = uudet.associateBy { it.deviceId }
        // Trails are keyed by current devices only, so a vanished device loses its trail.
        _trails.value = devices.keys.associateWith { id ->
            val vanha = _trails.value[id].orEmpty().filter { (it.fixMillis ?: 0L) >= raja }
            val uusi = uudet.find { it.deviceId == id }
            // The same position id returned twice in a row is not appended again.
            if (uusi == null || vanha.lastOrNull()?.id == uusi.id) vanha else vanha + uusi
        }
    }

    companion object {
        private const val POLL_MS = 15_000L
        private const val TRAIL_MS = 60 * 60_000L
    }
}
