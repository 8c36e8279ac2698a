package fi.teltano

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private suspend fun deleteGeofenceSafely(
    api: TraccarApi,
    alue: TraccarApi.Geofence,
    tilanne: Tilanne,
    viestiDelegate: MutableState<String?>,
) {
    try {
        api.deleteGeofence(alue.id)
        tilanne.refreshGeofences()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it stops the coroutine instead of reporting a failed delete.
        throw e
    } catch (e: Exception) {
        viestiDelegate.value = "Alueen poisto epäonnistui."
    }
}
