package fi.teltano

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun KamerapostiApi.kutsu(
    builder: Request.Builder,
    palvelimenViesti: Boolean
): String = withContext(Dispatchers.IO) {
    builder.header("Accept", "application/json")
    prefs.getString("token", null)?.let { builder.header("Authorization", "Bearer $it") }
    client.newCall(builder.build()).execute().use { res ->
        val body = res.body?.string().orEmpty()
        if (!res.isSuccessful) {
            if (res.code == 401) {
                // The stored token is cleared, so the next call is sent without Authorization.
                prefs.edit().remove("token").apply()
                throw KamerapostiApi.Virhe("Kirjautuminen vanheni tai tunnus on väärä.", 401)
            }
            // Palvelimen oma viesti näytetään vain, kun kutsuja sitä pyytää
            if (res.code == 422 && palvelimenViesti) {
                // The server text is used only when it parses, is not blank and has at most 300
                // characters; otherwise a generic message is shown.
                val virhe = runCatching {
                    json.decodeFromString(KamerapostiApi.Virheviesti.serializer(), body).message
                }.getOrNull()
                    ?.takeIf { it.isNotBlank() && it.length <= 300 }
                    ?: "Kirjautuminen epäonnistui. Yritä uudelleen."
                throw KamerapostiApi.Virhe(virhe, 422)
            }
            // This check must come after the palvelimenViesti branch, or it would catch every 422.
            if (res.code == 422) {
                throw KamerapostiApi.Virhe("Sähköposti, salasana tai koodi on väärin.", 422)
            }
            if (res.code == 429) {
                throw KamerapostiApi.Virhe("Liian monta yritystä. Odota hetki.", 429)
            }
            throw KamerapostiApi.Virhe(
                "Kirjautuminen ei onnistunut juuri nyt. Yritä hetken päästä uudelleen.",
                res.code
            )
        }
        body
    }
}
