/*
 * Passes koodi to api.liity, clears koodi only if that call returns, then reports the returned
 * name.
 */
package fi.teltano

import androidx.compose.runtime.MutableState

internal suspend fun liityPorukkaan(
    api: PorukkaApi,
    onViesti: (String) -> Unit,
    koodi: MutableState<String>
) {
    val nimi = api.liity(koodi.value)
    koodi.value = ""
    onViesti("Liityit porukkaan $nimi.")
}
