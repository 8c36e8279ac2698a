/*
 * Calls api.luo with the trimmed name, then clears uusiNimi only if the call returns.
 */
package fi.teltano

import androidx.compose.runtime.MutableState

internal suspend fun luoPorukka(
    api: PorukkaApi,
    uusiNimi: MutableState<String>
) {
    api.luo(uusiNimi.value.trim())
    uusiNimi.value = ""
}
