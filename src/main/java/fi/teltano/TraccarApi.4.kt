package fi.teltano

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import kotlinx.serialization.Serializable
import okhttp3.OkHttpClient
import okhttp3.Request

class TraccarApi(private val cookie: () -> String?) {
    private val client = OkHttpClient()

    class NotLoggedInException : Exception("Ei kirjautunut")

    private fun call(builder: Request.Builder): String {
        // The cookie is read again on every call, and null throws before any request is sent.
        val c = cookie() ?: throw NotLoggedInException()
        val req = builder.header("Cookie", c).header("Accept", "application/json").build()
        client.newCall(req).execute().use { resp ->
            if (resp.code == 401) throw NotLoggedInException()
            if (!resp.isSuccessful) throw ApiException(resp.code, resp.body?.string().orEmpty().take(300))
            return resp.body?.string().orEmpty()
        }
    }

    class ApiException(val code: Int, val detail: String = "") : Exception("HTTP $code") {
        /**
         * Detail holds at most the first 300 characters of the body, so the phrase must appear
         * within them.
         */
        val writeDenied get() = code == 400 && detail.contains("Write access denied")
    }

    /** Traccarin laitemalli. */
    @Serializable
    data class Device(
        val id: Long,
        val name: String,
        val uniqueId: String = "",
        val status: String? = null,
        val lastUpdate: String? = null,
        val groupId: Long = 0,
        val category: String? = null
    ) {
        val online get() = status == "online"
        val henkilo get() = category == "person"
    }

    companion object {
        /** ISO-ajan jäsennys aikavyöhykkeen kanssa; virheellinen teksti antaa null. */
        fun parseTime(text: String?): Long? = text?.let {
            // Text without a zone offset fails to parse and gives null.
            try { OffsetDateTime.parse(it).toInstant().toEpochMilli() } catch (_: DateTimeParseException) { null }
        }
    }
}
