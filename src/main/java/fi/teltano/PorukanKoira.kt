/*
 * Serializable data holder whose id is required, while its text fields default to empty and flags
 * to false.
 */
package fi.teltano

import kotlinx.serialization.Serializable

@Serializable
data class PorukanKoira(
    val id: Long,
    val nimi: String = "",
    val omistaja: String = "",
    val oma: Boolean = false,
    val henkilo: Boolean = false,
)
