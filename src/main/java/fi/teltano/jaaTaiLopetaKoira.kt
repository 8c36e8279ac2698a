/*
 * Calls jaaKoira with the group and device ids when paalle is true, else lopetaJako with only the
 * device id, then notifies onViesti.
 */
package fi.teltano

internal suspend fun jaaTaiLopetaKoira(
    paalle: Boolean,
    api: PorukkaApi,
    p: Porukka,
    koira: TraccarApi.Device,
    onViesti: (String) -> Unit
) {
    if (paalle) {
        api.jaaKoira(p.id, koira.id)
        onViesti("${koira.name} näkyy nyt porukalle ${p.nimi}.")
    } else {
        api.lopetaJako(koira.id)
        onViesti("${koira.name}: jako lopetettu.")
    }
}
