/*
 * Calls api.poistaJasen with the group id and the member's id.
 */
package fi.teltano

internal suspend fun poistaJasenPorukasta(
    api: PorukkaApi,
    p: Porukka,
    jasen: PorukanJasen
) {
    api.poistaJasen(p.id, jasen.id)
}
