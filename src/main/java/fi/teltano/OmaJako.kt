/*
 * Tracks sharing this phone's own location with a group (porukka), keeping device id, unique id,
 * group id, start time and a pending-stop flag in SharedPreferences and mirroring the active group
 * id in a process-wide StateFlow. jaa picks or creates a person device in Traccar, gives it a
 * fresh unique id, registers it with the group backend and starts OmaJakoService. lopeta waits for
 * the backend, lopetaPaikallisesti stops at once and leaves a flag for retry, and kirjauduUlos
 * wipes all stored state. tarkista reconciles local state against a given group list.
 */
package fi.teltano

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import fi.teltano.yhteinen.PairingCode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Oman sijainnin jakaminen porukalle Traccar-laitteen kautta.
 *
 * Jakoa varten omalle henkilölaitteelle vaihdetaan uusi Traccar-tunniste, joka
 * tallennetaan paikallisesti ja jota jakopalvelu käyttää.
 */
class OmaJako(private val context: Context) {

    private val prefs = context.getSharedPreferences("oma_jako", Context.MODE_PRIVATE)

    /**
     * A stored 0 or a missing key both read as null, so only positive ids count as set.
     */
    val laiteId get() = prefs.getLong(LAITE, 0L).takeIf { it > 0 }
    val tunnus get() = prefs.getString(TUNNUS, null)
    val porukka get() = prefs.getLong(PORUKKA, 0L).takeIf { it > 0 }

    /** Käynnistää jakopalvelun uudelleen, jos jako porukalle on kesken. */
    fun jatka() {
        if (porukka != null && tunnus != null) kaynnista()
    }

    /**
     * LAITE and TUNNUS are saved before jaaKoira, so if that call throws PORUKKA stays unset and
     * jatka will not restart the service.
     */
    suspend fun jaa(porukkaId: Long, nimi: String, traccar: TraccarApi, porukkaApi: PorukkaApi) {
        val id = valitseLaite(nimi, traccar)
        val uusi = PairingCode.newDeviceId()
        traccar.changeUniqueId(id, uusi)

        prefs.edit().putLong(LAITE, id).putString(TUNNUS, uusi).apply()
        porukkaApi.jaaKoira(porukkaId, id)
        // ALKOI starts the 120-second grace period used by tarkista, and clearing KESKEN_LOPETUS
        // drops any earlier pending stop.
        prefs.edit().putLong(PORUKKA, porukkaId)
            .putLong(ALKOI, System.currentTimeMillis())
            .remove(KESKEN_LOPETUS).apply()
        _tila.value = porukkaId

        kaynnista()
    }

    suspend fun lopeta(traccar: TraccarApi, porukkaApi: PorukkaApi) {
        // Local state is cleared before the network calls, so the service stays stopped even if
        // devices() throws.
        pysayta()
        prefs.edit().remove(PORUKKA).apply()
        _tila.value = null

        val oma = laiteId
        // Selects person devices with a nonzero groupId that are this device or offline; an
        // offline person device in group 5 is included, an online one other than this device is
        // not.
        traccar.devices()
            .filter { it.henkilo && it.groupId != 0L && (it.id == oma || !it.online) }
            .forEach { porukkaApi.lopetaJako(it.id) }
    }

    /**
     * Vie kesken jääneen lopetuksen backendiin ja pysäyttää jaon, jos porukkaa ei enää
     * löydy tai oma laite on poistunut siitä.
     */
    fun tarkista(porukat: List<Porukka>) {
        val id = laiteId
        if (prefs.getBoolean(KESKEN_LOPETUS, false) && id != null) {
            val yhaPorukassa = porukat.any { p -> p.koirat.any { it.id == id } }
            // If the backend call fails, the flag stays set and the next tarkista call retries.
            if (yhaPorukassa) {
                CoroutineScope(Dispatchers.IO).launch {
                    runCatching { PorukkaApi(context).lopetaJako(id) }
                        .onSuccess { prefs.edit().remove(KESKEN_LOPETUS).apply() }
                }
            } else {
                // Laite ei ole missään porukassa, joten backendissä ei ole lopetettavaa.
                prefs.edit().remove(KESKEN_LOPETUS).apply()
            }
        }

        val p = porukka ?: return
        val porukassa = porukat.firstOrNull { it.id == p }
        // True when sharing began under 120 000 ms ago; without ALKOI the start reads as 0, so it
        // is never fresh.
        val tuore = System.currentTimeMillis() - prefs.getLong(ALKOI, 0) < 120_000
        // A missing device stops a share only after the grace period, while a missing group stops
        // it at once.
        val onPois = porukassa != null && !tuore && id != null &&
            porukassa.koirat.none { it.id == id }
        if (porukassa == null || onPois) {
            pysayta()
            prefs.edit().remove(PORUKKA).apply()
            _tila.value = null
        }
    }

    /**
     * Lopettaa jaon heti paikallisesti ja ilmoittaa backendiin taustalla. Jos ilmoitus
     * epäonnistuu, merkintä jää tarkista-kutsun hoidettavaksi.
     */
    fun lopetaPaikallisesti() {
        pysayta()
        // The group id and the pending-stop flag are written in one edit.
        prefs.edit().remove(PORUKKA).putBoolean(KESKEN_LOPETUS, true).apply()
        _tila.value = null

        val id = laiteId ?: return
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { PorukkaApi(context).lopetaJako(id) }
                .onSuccess { prefs.edit().remove(KESKEN_LOPETUS).apply() }
        }
    }

    /**
     * Lopettaa jaon ja tyhjentää paikalliset tiedot, niin että myöhempi
     * liittyminen alkaa puhtaasta pöydästä.
     */
    suspend fun kirjauduUlos(traccar: TraccarApi, porukkaApi: PorukkaApi) {
        // Paikalliset tiedot tyhjennetään, vaikka lopetus epäonnistuisi.
        try {
            lopeta(traccar, porukkaApi)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
        pysayta()
        // clear also removes KESKEN_LOPETUS, so an unfinished stop is not retried afterwards.
        prefs.edit().clear().apply()
        _tila.value = null
        lahetetty.value = null
    }

    private suspend fun valitseLaite(nimi: String, traccar: TraccarApi): Long {
        val omat = traccar.devices().filter { it.henkilo }
        // Prefers the stored device if it is still a person device, then the first person device
        // with groupId 0, and otherwise creates a new one.
        laiteId?.takeIf { id -> omat.any { it.id == id } }?.let { return it }
        omat.firstOrNull { it.groupId == 0L }?.let { return it.id }
        return traccar.createDevice(nimi, PairingCode.newDeviceId(), "person").id
    }

    private fun kaynnista() {
        val lupa = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Without fine location permission the message goes to virhe and the service is not
        // started.
        if (!lupa) {
            virhe.value = "Sijaintilupa puuttuu, joten sijaintiasi ei lähetetä. " +
                "Salli sijainti: Asetukset > Sovellukset > Teltano > Luvat."
            return
        }
        try {
            ContextCompat.startForegroundService(context, Intent(context, OmaJakoService::class.java))
        } catch (e: IllegalStateException) {
            // Taustakäynnistys torjuttiin.
        }
    }

    private fun pysayta() {
        context.stopService(Intent(context, OmaJakoService::class.java))
    }

    companion object {
        const val LOPETA = "fi.teltano.LOPETA_OMA_JAKO"

        private const val LAITE = "laite"
        private const val TUNNUS = "tunnus"
        private const val PORUKKA = "porukka"
        private const val ALKOI = "alkoi"
        private const val KESKEN_LOPETUS = "keskenLopetus"

        /**
         * Held in the companion so every OmaJako instance updates the same flow.
         */
        private val _tila = MutableStateFlow<Long?>(null)
        val tila: StateFlow<Long?> = _tila

        internal val lahetetty = MutableStateFlow<Long?>(null)
        internal val virhe = MutableStateFlow<String?>(null)

        // Prefs on ainoa totuuden lähde — StateFlow vain heijastaa sen koskettamisia.
        fun alusta(context: Context) {
            // Reads the stored group id so tila matches prefs.
            _tila.value = OmaJako(context).porukka
        }
    }
}
