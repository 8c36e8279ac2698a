/*
 * Polls cameras each minute into shared state until cancelled or a 401 ends it.
 */
package fi.teltano

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/** Kysyy kamerapostin kamerat minuutin välein. */
internal suspend fun seuraaKameroita(
    kp: KamerapostiApi,
    kamerat: MutableState<List<KamerapostiApi.Kamera>>,
    kpKirjautunut: MutableState<Boolean>,
    viesti: MutableState<String>,
) {
    while (true) {
        try {
            kamerat.value = kp.kamerat()
        } catch (e: KamerapostiApi.Virhe) {
            // A 401 marks the login expired and returns, ending the loop for good.
            if (e.koodi == 401) {
                kpKirjautunut.value = false
                viesti.value = "Kameraposti-kirjautuminen vanheni."
                return
            }
            // muut virheet eivät lopeta seurantaa
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // yritetään ensi kierroksella
        }
        // Reached after both success and ignored errors, so a failure retries after the same 60
        // seconds.
        delay(60_000)
    }
}
