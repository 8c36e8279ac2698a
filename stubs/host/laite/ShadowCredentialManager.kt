// Stand-in for the device's sign-in service behind Google ID and passkeys (the credential provider that
// androidx.credentials reaches through the framework's android.credentials.CredentialManager on API 34+),
// as a Robolectric shadow enabled in src/test/resources/robolectric.properties. The device has one Google
// account and one passkey for it; the stand-in Kameraposti server (stubs/host/palvelimet) accepts both:
// - a Google ID option answers GoogleIdTokenCredential(id = email, idToken = "stand-in:" + email);
// - a public-key option answers the assertion JSON {"id": passkey, "rawId": base64url(passkey), "type":
//   "public-key", "response": {"clientDataJSON": base64url of {"type": "webauthn.get", "challenge": <the
//   request's challenge>, "origin": "https://" + rpId}, "userHandle": base64url(email)}}, unsigned.
// With no account (or a passkey the request does not allow) it answers as a device with none, and when
// the user cancels, as a cancel.
package fi.teltano.laite

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    companion object {
        /** The device's Google account, or null when it has none. */
        @JvmStatic var tili: String? = "matti@example.com"
        /** The credential id of the account's passkey on this device, or null when there is none. */
        @JvmStatic var passkey: String? = "matin-avain"
        /** The user cancels the next sign-in sheet. */
        @JvmStatic var peruuta = false

        /** Back to the account and passkey above (Robolectric calls no resetter of a shadow named in the config). */
        @JvmStatic fun reset() {
            tili = "matti@example.com"; passkey = "matin-avain"; peruuta = false
        }

        private fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())

        private fun vastaa(request: GetCredentialRequest): GetCredentialResponse {
            if (peruuta) {
                peruuta = false
                throw GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "The user cancelled.")
            }
            val email = tili
            for (o in request.credentialOptions) {
                if (email == null) break
                if (o.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    val tunnus = GoogleIdTokenCredential.Builder().setId(email).setIdToken("stand-in:$email").build()
                    return GetCredentialResponse(Credential(o.type, tunnus.data))
                }
                val id = passkey ?: continue
                if (o.type != PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL) continue
                val pyynto = JSONObject(o.credentialRetrievalData.getString(GetPublicKeyCredentialOption.BUNDLE_KEY_REQUEST_JSON)!!)
                val sallitut = pyynto.optJSONArray("allowCredentials")
                if (sallitut != null && sallitut.length() > 0 &&
                    (0 until sallitut.length()).none { sallitut.getJSONObject(it).optString("id") in setOf(id, b64(id)) }
                ) continue
                val asiakas = JSONObject().put("type", "webauthn.get").put("challenge", pyynto.getString("challenge"))
                    .put("origin", "https://" + pyynto.optString("rpId"))
                val vastaus = JSONObject().put("id", id).put("rawId", b64(id)).put("type", "public-key")
                    .put("response", JSONObject().put("clientDataJSON", b64(asiakas.toString())).put("userHandle", b64(email)))
                val data = Bundle().apply { putString(PublicKeyCredential.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON, vastaus.toString()) }
                return GetCredentialResponse(Credential(o.type, data))
            }
            throw GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential on this device.")
        }
    }

    @Implementation
    protected fun getCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val tulos = try { Result.success(vastaa(request)) } catch (e: GetCredentialException) { Result.failure(e) }
        executor.execute { tulos.fold({ callback.onResult(it) }, { callback.onError(it as GetCredentialException) }) }
    }
}
