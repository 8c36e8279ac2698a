package fi.teltano.yhteinen

/**
 * Yksi sijainti: aika (ms), koordinaatit, nopeus (m/s), suunta (astetta), korkeus (m),
 * tarkkuus (m) ja akun varaus (%). Puuttuva arvo on null.
 */
data class Fix(
    val time: Long,
    val latitude: Double,
    val longitude: Double,
    val speed: Float?,
    val bearing: Float?,
    val altitude: Double?,
    val accuracy: Float,
    val battery: Int?,
) {
    /** Jonon rivimuoto: kentät pilkuin erotettuina, puuttuva arvo tyhjänä. */
    fun toLine(): String =
        listOf(time, latitude, longitude, speed, bearing, altitude, accuracy, battery)
            .joinToString(",") { it?.toString().orEmpty() }

    companion object {
        /** Null, jos rivi ei ole [toLine]n muotoa. */
        fun fromLine(line: String): Fix? {
            val k = line.trim().split(',')
            if (k.size != 8) return null
            return Fix(
                k[0].toLongOrNull() ?: return null,
                k[1].toDoubleOrNull() ?: return null,
                k[2].toDoubleOrNull() ?: return null,
                if (k[3].isEmpty()) null else k[3].toFloatOrNull() ?: return null,
                if (k[4].isEmpty()) null else k[4].toFloatOrNull() ?: return null,
                if (k[5].isEmpty()) null else k[5].toDoubleOrNull() ?: return null,
                k[6].toFloatOrNull() ?: return null,
                if (k[7].isEmpty()) null else k[7].toIntOrNull() ?: return null,
            )
        }
    }
}
