/*
 * Performs one Kameraposti sign-in step from Compose state and reports the outcome through that
 * state. The API result goes to kamerapostiKasittele, which either calls onValmis or stores the
 * new challenge id in haasteTila. API errors show their own message, and any other failure shows a
 * fixed connection message. kiireTila is set to false however the call ends.
 */
package fi.teltano

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

class KamerapostiKirjautuminenLambda(
    private val haasteId: String?,
    private val kp: KamerapostiApi,
    private val email: MutableState<String>,
    private val salasana: MutableState<String>,
    private val koodi: MutableState<String>,
    private val onValmis: () -> Unit,
    private val haasteTila: MutableState<String>,
    private val virheTila: MutableState<String>,
    private val kiireTila: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            // Without a pending two-factor challenge log in with the password, otherwise send the code
            kamerapostiKasittele(
                onValmis,
                haasteTila,
                if (haasteId == null) {
                    kp.kirjaudu(email.value, salasana.value)
                } else {
                    kp.kaksivaihe(haasteId, koodi.value)
                }
            )
        } catch (e: CancellationException) {
            // Cancellation must propagate, not be shown as a connection error
            throw e
        } catch (e: KamerapostiApi.Virhe) {
            // A Virhe with no message leaves the error state empty.
            virheTila.value = e.message.orEmpty()
        } catch (e: Exception) {
            virheTila.value = "Ei yhteyttä Kamerapostiin."
        } finally {
            // This runs after success, after handled errors and when cancellation is rethrown.
            kiireTila.value = false
        }
    }
}

internal fun kamerapostiKasittele(onValmis: () -> Unit, haasteTila: MutableState<String>, tulos: KamerapostiApi.Tulos) {
    when (tulos) {
        is KamerapostiApi.Tulos.Kirjautunut -> onValmis()
        is KamerapostiApi.Tulos.Kaksivaihe -> haasteTila.value = tulos.challengeId
    }
}
