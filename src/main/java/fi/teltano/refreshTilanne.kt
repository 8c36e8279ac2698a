package fi.teltano

import java.util.concurrent.CancellationException

suspend fun refreshTilanne(tilanne: Tilanne) {
    try {
        tilanne.refresh()
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; other failures are ignored.
        throw cancelled
    } catch (_: Exception) {
    }
}
