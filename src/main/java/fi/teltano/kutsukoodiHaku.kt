/*
 * Stores the api.kutsu reply in kutsukoodi, paired with the group id.
 */
package fi.teltano

import androidx.compose.runtime.MutableState

internal suspend fun kutsukoodiHaku(
    p: Porukka,
    api: PorukkaApi,
    kutsukoodi: MutableState<Pair<Long, String>?>
) {
    val vastaus = api.kutsu(p.id)
    kutsukoodi.value = p.id to vastaus
}
