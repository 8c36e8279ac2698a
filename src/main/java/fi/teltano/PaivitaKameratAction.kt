package fi.teltano

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps paivitaKamerat as a no-argument callback that reuses the same scope, API and state holders
 * on every call.
 */
private class PaivitaKameratAction(
    private val scope: CoroutineScope,
    private val kp: KamerapostiApi,
    private val kpKirjautunutDelegate: MutableState<Boolean>,
    private val kamerat: MutableState<List<KamerapostiApi.Kamera>>,
) : () -> Unit {
    override fun invoke() {
        paivitaKamerat(scope, kp, kpKirjautunutDelegate, kamerat)
    }
}
