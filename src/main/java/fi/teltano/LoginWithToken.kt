package fi.teltano

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Kirjautuu tokenilla. "JSESSIONID="-alkuinen syöte lähetetään sellaisenaan evästeenä,
 * muu syöte token-kyselyparametrina.
 */
suspend fun TraccarApi.loginToken(token: String): TraccarApi.LoginResult = withContext(Dispatchers.IO) {
    // Only the exact, case-sensitive JSESSIONID= prefix selects cookie mode.
    val evaste = token.takeIf { it.startsWith("JSESSIONID=") }
    val request = if (evaste != null) {
        Request.Builder().url("$baseUrl/api/session").header("Cookie", evaste).get().build()
    } else {
        Request.Builder()
            .url("$baseUrl/api/session".toHttpUrl().newBuilder().addQueryParameter("token", token).build())
            .get().build()
    }
    client.newCall(request).execute().use { response ->
        when {
            response.isSuccessful -> {
                // In cookie mode the given cookie is returned with Path=/ rather than taking the
                // response's Set-Cookie headers.
                val setCookies = evaste?.let { listOf("$it; Path=/") } ?: response.headers("Set-Cookie")
                val body = response.body?.string().orEmpty()
                TraccarApi.LoginResult.Success(setCookies, json.decodeFromString(TraccarApi.User.serializer(), body))
            }
            // These client errors all count as a rejected token. Any other unsuccessful status
            // throws.
            response.code in listOf(400, 401, 403, 404) -> TraccarApi.LoginResult.WrongCredentials
            else -> throw TraccarApi.ApiException(response.code)
        }
    }
}
