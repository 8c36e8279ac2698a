/*
 * Signs the user out of every service in sequence, then resets the group state, the camera login
 * flag and the camera selection, and shows a message.
 */
package fi.teltano

import android.content.Context
import androidx.compose.runtime.MutableState

class KarttaKotiUloskirjautuminen(
    private val context: Context,
    private val api: TraccarApi,
    private val porukkaApi: PorukkaApi,
    private val kp: KamerapostiApi,
    private val porukanTila: PorukanTila,
    private val kpKirjautunut: MutableState<Boolean>,
    private val valittuKamera: MutableState<Int?>,
    private val viesti: MutableState<String>
) {
    suspend operator fun invoke() {
        // The steps run in order, so an exception here or in kp.kirjauduUlos skips all the state
        // resets below.
        OmaJako(context).kirjauduUlos(api, porukkaApi)
        kp.kirjauduUlos()
        porukanTila.nollaa()
        kpKirjautunut.value = false
        valittuKamera.value = null
        viesti.value = "Kirjauduit ulos Kamerapostista. Kameroiden paikat säilyvät puhelimessa."
    }
}
