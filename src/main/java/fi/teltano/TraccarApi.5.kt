package fi.teltano

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import kotlinx.serialization.Serializable

class TraccarApi {
    companion object {
        /** Jäsentää ISO 8601 -ajan millisekunneiksi; puuttuva tai virheellinen aika antaa null. */
        fun parseTime(text: String?): Long? = text?.let {
            // Only DateTimeParseException is caught here, so any other exception still reaches the
            // caller.
            try {
                // Text without a zone offset, such as a plain local date-time, does not parse and
                // so gives null instead of an assumed zone.
                OffsetDateTime.parse(it).toInstant().toEpochMilli()
            } catch (_: DateTimeParseException) {
                null
            }
        }
    }

    @Serializable
    private data class NewDevice(val name: String, val uniqueId: String, val category: String)

    /** Heitetään, kun käyttäjä ei ole kirjautunut. */
    class NotLoggedInException : Exception("Ei kirjautunut")

    /** Traccarin ilmoitus. */
    @Serializable
    data class Notification(
        val id: Long = 0,
        val type: String,
        val always: Boolean = false,
        val notificators: String? = null,
        val description: String? = null,
    ) {
        /** Lähetetäänkö tämä ilmoitus myös push-ilmoituksena? */
        val firebase: Boolean get() = notificators.orEmpty().split(',').any { it.trim() == "firebase" }
    }

}
