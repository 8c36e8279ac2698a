package fi.teltano

/** Tunnistuksen tulos. */
sealed interface Tunnistus {
    data class Onnistui(val arvo: String) : Tunnistus
    data object Peruttu : Tunnistus
    /**
     * The reason may be null.
     */
    data class Virhe(val syy: String?) : Tunnistus
    data object EiTunnusta : Tunnistus
    data object EiTuettu : Tunnistus
}
