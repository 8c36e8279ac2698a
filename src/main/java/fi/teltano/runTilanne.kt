package fi.teltano

/**
 * Suspends until tilanne.run() completes and returns its result unchanged.
 */
suspend fun runTilanne(tilanne: Tilanne) = tilanne.run()
