/*
 * Calls api.poista for the group, and onViesti runs only if that call returns.
 */
package fi.teltano

internal suspend fun poistaPorukka(
    api: PorukkaApi,
    p: Porukka,
    onViesti: (String) -> Unit
) {
    api.poista(p.id)
    onViesti("Porukka poistettu.")
}
