package fi.teltano

/** Aloittaa tai lopettaa oman sijainnin jakamisen porukalle [p]. */
internal suspend fun jaaOma(
    paalle: Boolean,
    jako: OmaJako,
    p: Porukka,
    nimi: String,
    traccar: TraccarApi,
    api: PorukkaApi,
) {
    // Stopping needs no group id or name; only starting uses them.
    if (paalle) jako.jaa(p.id, nimi, traccar, api) else jako.lopeta(traccar, api)
}
