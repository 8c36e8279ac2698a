/*
 * Repeatedly passes the login and camera states to haeKamerat until the coroutine is cancelled.
 */
package fi.teltano

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class KarttaKotiKameraLataus(
    private val kp: KamerapostiApi,
    private val kpKirjautunut: MutableState<Boolean>,
    private val kamerat: MutableState<List<KamerapostiApi.Kamera>>
) {
    suspend operator fun invoke() {
        // Refresh the camera list every 20 seconds until cancelled
        while (true) {
            haeKamerat(kp, kpKirjautunut, kamerat)
            // The first fetch runs immediately, and cancellation during this delay ends the loop.
            delay(20000L)
        }
    }
}
