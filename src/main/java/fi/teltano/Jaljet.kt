/*
 * Keeps per-device position state from batches of incoming positions. latest keeps the newest fix
 * per device. append merges positions into time-ordered trails, skipping ids already present, and
 * then drops points older than the cutoff through trim. Each function builds and returns a new
 * map. A missing fixMillis counts as 0 throughout.
 */
package fi.teltano

/** Laitteiden jälkien puhtaat muunnokset. */
object Jaljet {

    /** Yhdistä viimeisin havainto nykyisiin; vanhempi havainto ei korvaa uudempaa. */
    fun latest(
        current: Map<Long, TraccarApi.Position>,
        incoming: List<TraccarApi.Position>
    ): Map<Long, TraccarApi.Position> {
        if (incoming.isEmpty()) return current
        val out = current.toMutableMap()
        incoming.forEach { p ->
            val seen = out[p.deviceId]
            // Ties go to the incoming point. For example, a stored fix at 1000 is replaced by an
            // incoming fix at 1000.
            if (seen == null || (p.fixMillis ?: 0L) >= (seen.fixMillis ?: 0L)) {
                out[p.deviceId] = p
            }
        }
        return out
    }

    /** Liitä uudet havainnot laitteiden jälkiin ilman kaksoiskappaleita. */
    fun append(
        trails: Map<Long, List<TraccarApi.Position>>,
        incoming: List<TraccarApi.Position>,
        cutoffMillis: Long
    ): Map<Long, List<TraccarApi.Position>> {
        val out = trails.toMutableMap()
        incoming.groupBy { it.deviceId }.forEach { (deviceId, results) ->
            val known = out[deviceId].orEmpty()
            val knownIds = known.mapTo(HashSet()) { it.id }
            val fresh = results.filter { it.id !in knownIds }
            out[deviceId] = (known + fresh).sortedBy { it.fixMillis ?: 0L }
        }
        // Trimming covers every device, including those with no new points.
        return trim(out, cutoffMillis)
    }

    /** Poista katkaisuhetkeä vanhemmat pisteet. */
    fun trim(
        trails: Map<Long, List<TraccarApi.Position>>,
        cutoffMillis: Long
    ): Map<Long, List<TraccarApi.Position>> =
        trails.mapValues { (_, points) -> points.filter { (it.fixMillis ?: 0L) >= cutoffMillis } }
}
