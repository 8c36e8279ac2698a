/*
 * Deletes a device, clears selection and following that point to it, and refreshes the situation;
 * any non-cancellation failure sets a message.
 */
package fi.teltano

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

/** Poistaa laitteen; nollaa valinnan/seurannan jos oli juuri se. */
internal suspend fun poistaLaite(
    api: TraccarApi,
    laite: TraccarApi.Device,
    tilanne: Tilanne,
    valittu: MutableState<Long?>,
    seurattava: MutableState<Long?>,
    viesti: MutableState<String>,
) {
    try {
        api.deleteDevice(laite.id)
        // Cleared only after the delete succeeds, so a failure keeps both states.
        if (valittu.value == laite.id) valittu.value = null
        if (seurattava.value == laite.id) seurattava.value = null
        tilanne.refresh()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        viesti.value = "Poisto epäonnistui."
    }
}
