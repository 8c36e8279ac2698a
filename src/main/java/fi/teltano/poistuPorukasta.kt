package fi.teltano

import androidx.compose.runtime.State

internal suspend fun poistuPorukasta(
    p: Porukka,
    jako: OmaJako,
    traccar: TraccarApi,
    api: PorukkaApi,
    onViesti: (String) -> Unit,
    omaPorukka: State<Long?>
) {
    // Oma jako lopetetaan ensin, jos se kohdistuu tähän porukkaan
    if (omaPorukka.value == p.id) {
        jako.lopeta(traccar, api)
    }
    // If stopping the share throws, leaving is never attempted and no message shows
    api.poistu(p.id)
    onViesti("Poistuit porukasta.")
}
