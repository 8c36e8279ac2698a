/*
 * A serializable record keyed by id, whose nimi and vetaja fall back to their defaults when
 * absent.
 */
package fi.teltano

import kotlinx.serialization.Serializable

@Serializable
data class PorukanJasen(val id: Int, val nimi: String = "", val vetaja: Boolean = false)
