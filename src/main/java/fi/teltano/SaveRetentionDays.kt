package fi.teltano

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private suspend fun saveRetentionDays(
    api: TraccarApi,
    paivat: Int,
    vanha: Int?,
    sailytysDelegate: MutableState<Int?>,
    sailytysVirheDelegate: MutableState<String?>,
) {
    try {
        api.setRetentionDays(paivat)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any failure other than cancellation restores vanha, which may be null, and sets the
        // error text.
        sailytysDelegate.value = vanha
        sailytysVirheDelegate.value = "Säilytysajan tallennus epäonnistui."
    }
}
