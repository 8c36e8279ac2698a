/*
 * Models an immutable map drawing: each tap returns a copy with a new corner or centre, and
 * esikatselu and wkt render it as a map preview or as WKT text.
 */
package fi.teltano

data class Piirto(
    val muoto: PiirtoMuoto = PiirtoMuoto.MONIKULMIO,
    val kulmat: List<Piste> = emptyList(),
    val keskipiste: Piste? = null,
    val sade: Double = 300.0,
) {
    /**
     * A polygon needs three corners, while a circle needs only a centre because sade defaults to
     * 300.
     */
    val valmis: Boolean get() = when (muoto) {
        PiirtoMuoto.MONIKULMIO -> kulmat.size >= 3
        PiirtoMuoto.YMPYRA -> keskipiste != null
    }

    /**
     * Lisää pisteen: monikulmioon uutena kulmana,
     * ympyrässä napautus asettaa (tai korvaa) keskipisteen.
     */
    fun napautus(piste: Piste): Piirto = when (muoto) {
        PiirtoMuoto.MONIKULMIO -> copy(kulmat = kulmat + piste)
        PiirtoMuoto.YMPYRA -> copy(keskipiste = piste)
    }

    /**
     * Kartalla näytettävä esikatselu: kulma-/reunapisteet ja
     * merkittävät pisteet (kulmat tai keskipiste).
     */
    fun esikatselu(): Pair<List<Piste>, List<Piste>> = when (muoto) {
        PiirtoMuoto.MONIKULMIO -> kulmat to kulmat
        // Without a centre, both preview lists are empty.
        PiirtoMuoto.YMPYRA -> keskipiste?.let { kp ->
            Wkt.ympyranPisteet(kp, sade)
                .dropLast(1)                 // avoimena rivinä
                .let { it to listOf(kp) }
        } ?: emptyList<Piste>() to emptyList<Piste>()
    }

    fun wkt(): String = when (muoto) {
        PiirtoMuoto.MONIKULMIO -> Wkt.monikulmio(kulmat)
        // For a circle, calling this while valmis is false makes requireNotNull throw
        // IllegalArgumentException.
        PiirtoMuoto.YMPYRA -> Wkt.ympyra(requireNotNull(keskipiste), sade)
    }
}
