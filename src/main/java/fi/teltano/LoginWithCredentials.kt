package fi.teltano

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

/**
 * Kirjautuu sähköpostilla ja salasanalla; [code] on kaksivaiheisen tunnistuksen koodi,
 * jos palvelin on pyytänyt sitä.
 */
suspend fun TraccarApi.login(
    email: String,
    password: String,
    code: String?,
): TraccarApi.LoginResult = withContext(Dispatchers.IO) {
    val form = FormBody.Builder()
        .add("email", email)
        .add("password", password)
    // The code field is sent only when given, so a first attempt posts just email and password.
    if (code != null) form.add("code", code)
    val request = Request.Builder()
        .url("$baseUrl/api/session")
        .post(form.build())
        .build()
    client.newCall(request).execute().use { response ->
        when {
            response.isSuccessful -> {
                val setCookies = response.headers("Set-Cookie")
                val body = response.body?.string().orEmpty()
                TraccarApi.LoginResult.Success(setCookies, json.decodeFromString(TraccarApi.User.serializer(), body))
            }

            // This must stay ahead of the plain 401 branch: a TOTP challenge also arrives as 401
            // and would otherwise read as wrong credentials.
            response.code == 401 && response.header("WWW-Authenticate") == "TOTP" ->
                TraccarApi.LoginResult.NeedsCode

            response.code == 401 -> TraccarApi.LoginResult.WrongCredentials
            else -> throw TraccarApi.ApiException(response.code)
        }
    }
}
