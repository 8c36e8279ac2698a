/*
 * Stores a map from camera id to a lat/lon point as one JSON string under a single key in private
 * SharedPreferences. Each change reads the whole map with kaikki, applies the edit, writes it back
 * through tallenna and returns the new map. Stored JSON that cannot be decoded reads as empty, so
 * the next write replaces it.
 */
package fi.teltano

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Kamerakohtaiset paikat, tallennettuna laitteelle SharedPreferencesiin
 * kamera-id:n mukaan.
 */
class KameraPaikat(context: Context) {

    @Serializable
    data class Paikka(val lat: Double, val lon: Double)

    private val prefs = context.applicationContext
        .getSharedPreferences("kamerapaikat", Context.MODE_PRIVATE)

    /**
     * Stored entries carrying extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun kaikki(): Map<Int, Paikka> = try {
        json.decodeFromString(
            MapSerializer(Int.serializer(), Paikka.serializer()),
            prefs.getString(AVAIN, null) ?: "{}"
        )
    } catch (e: Throwable) {
        // Rikkinäinen tallenne luetaan tyhjänä
        emptyMap()
    }

    fun aseta(id: Int, lat: Double, lon: Double): Map<Int, Paikka> =
        tallenna(kaikki() + (id to Paikka(lat, lon)))

    /**
     * Removing an absent id still rewrites the unchanged map.
     */
    fun poista(id: Int): Map<Int, Paikka> = tallenna(kaikki() - id)

    private fun tallenna(m: Map<Int, Paikka>): Map<Int, Paikka> {
        prefs.edit()
            .putString(
                AVAIN,
                json.encodeToString(MapSerializer(Int.serializer(), Paikka.serializer()), m)
            )
            .apply()
        return m
    }

    private companion object {
        const val AVAIN = "paikat"
    }
}
