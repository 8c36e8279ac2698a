/*
 * Runs Credential Manager sign-in requests for Google ID tokens and passkeys and maps each outcome
 * onto the sealed Tunnistus result. Both entry points go through pyyda, which sends a
 * single-option request, extracts the ID token or the authentication response JSON, and turns
 * known credential exceptions into Peruttu, EiTunnusta, EiTuettu or Virhe. googleIdTunnus calls
 * pyyda at most twice, using the sign-in-with-Google option only after the account chooser returns
 * EiTunnusta.
 */
package fi.teltano

import android.content.Context
import android.os.Build

import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

import java.util.concurrent.CancellationException

/** Tunnistuksen tulos. */
sealed interface Tunnistus {
    data class Onnistui(val arvo: String) : Tunnistus
    data object Peruttu : Tunnistus
    data class Virhe(val syy: String?) : Tunnistus
    data object EiTunnusta : Tunnistus
    data object EiTuettu : Tunnistus
}

private const val GOOGLE_SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"

/**
 * Custom credential types that pyyda accepts as Google ID tokens; any other custom type ends in
 * Virhe.
 */
private val GOOGLE_TYYPIT = setOf(
    "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL",
    "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL",
)

/** Onko Google ID käytössä: palvelimen client id on asetettu. */
val googleKaytossa: Boolean
    get() = GOOGLE_SERVER_CLIENT_ID.isNotBlank()

/**
 * Reads only the platform version: true from API level P upward.
 */
val passkeyTuettu: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

/**
 * Google ID -kirjautuminen: yritetään ensin tilivalitsinta, ja jos tunnusta ei löydy,
 * käytetään "Kirjaudu Googlella" -valintaa.
 */
suspend fun googleIdTunnus(activity: Context): Tunnistus {
    val mgr = CredentialManager.create(activity)
    // Both flags are off, so the chooser is not limited to previously authorised accounts and
    // never selects one without the user.
    val valitsin = GetGoogleIdOption.Builder()
        .setServerClientId(GOOGLE_SERVER_CLIENT_ID)
        .setFilterByAuthorizedAccounts(false)
        .setAutoSelectEnabled(false)
        .build()
    val r = pyyda(mgr, activity, valitsin)
    // Vain EiTunnusta vaihtaa toiseen valintaan; muut tulokset palautetaan sellaisenaan
    if (r != Tunnistus.EiTunnusta) return r
    return pyyda(
        mgr, activity,
        GetSignInWithGoogleOption.Builder(GOOGLE_SERVER_CLIENT_ID).build()
    )
}

/** Passkeyn kirjautumisvastaus palvelimen pyyntö-JSONista. */
suspend fun passkeyVastaus(activity: Context, pyyntoJson: String): Tunnistus =
    pyyda(CredentialManager.create(activity), activity, GetPublicKeyCredentialOption(pyyntoJson))

private suspend fun pyyda(
    mgr: CredentialManager,
    activity: Context,
    option: CredentialOption,
): Tunnistus {
    return try {
        // Suspends until the user finishes or the request fails; the request carries just the one
        // option.
        val vastaus = mgr.getCredential(activity, GetCredentialRequest(listOf(option)))
        val c = vastaus.credential
        when {
            c is PublicKeyCredential -> Tunnistus.Onnistui(c.authenticationResponseJson)
            // A malformed credential bundle throws GoogleIdTokenParsingException, which is caught
            // below.
            c is CustomCredential && c.type in GOOGLE_TYYPIT ->
                Tunnistus.Onnistui(GoogleIdTokenCredential.createFrom(c.data).idToken)
            else -> Tunnistus.Virhe("odottamaton tyyppi ${c.type}")
        }
    } catch (e: GetCredentialCancellationException) {
        Tunnistus.Peruttu
    } catch (e: NoCredentialException) {
        Tunnistus.EiTunnusta
    } catch (e: GetCredentialProviderConfigurationException) {
        Tunnistus.EiTuettu
    } catch (e: GetCredentialUnsupportedException) {
        Tunnistus.EiTuettu
    } catch (e: GetCredentialException) {
        // Must stay after the more specific GetCredentialException subclasses above, or they would
        // all become Virhe.
        Tunnistus.Virhe(e.message)
    } catch (e: GoogleIdTokenParsingException) {
        Tunnistus.Virhe(e.message)
    } catch (e: CancellationException) {
        // Rethrown before the RuntimeException branch, which would otherwise catch it, so
        // coroutine cancellation still stops the caller.
        throw e
    } catch (e: RuntimeException) {
        // Muut ajonaikaiset virheet palautetaan virheenä eikä niiden anneta kaataa sovellusta
        Tunnistus.Virhe(e.message)
    }
}
