/*
 * Renames a device with the trimmed new name, then refreshes the situation; failures set a
 * message.
 */
package fi.teltano

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

/** Nimeää laitteen uudelleen ja virkistää tilanteen. */
internal suspend fun nimeaLaite(
    api: TraccarApi,
    laite: TraccarApi.Device,
    tilanne: Tilanne,
    uusi: MutableState<String>,
    viesti: MutableState<String>,
) {
    try {
        api.renameDevice(laite.id, uusi.value.trim())
        tilanne.refresh()
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not shown as a failed rename.
        throw e
    } catch (_: Exception) {
        viesti.value = "Nimeäminen epäonnistui."
    }
}
