package fi.teltano

/** Kartalle piirrettävän alueen muoto. */
sealed interface AlueMuoto {
    /** Ympyrä keskipisteen ja säteen (metreinä) mukaan. */
    data class Ympyra(val keskipiste: Piste, val sadeMetreina: Double) : AlueMuoto

    /** Suljettu monikulmio. */
    data class Monikulmio(val pisteet: List<Piste>) : AlueMuoto

    /** Avoin viiva. */
    data class Viiva(val pisteet: List<Piste>) : AlueMuoto
}
