package fi.teltano

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoded and take these values.
 */
@Serializable
data class Porukka(
    val id: Long,
    val nimi: String,
    val vetaja: Boolean = false,
    val jasenet: List<PorukanJasen> = emptyList(),
    val koirat: List<PorukanKoira> = emptyList(),
)
