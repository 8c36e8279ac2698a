/*
 * Builds the login screen and the sign-in steps behind it, ending in a Traccar user plus session
 * cookies. LoginScreen switches between two forms. On the Kameraposti path, KamerapostiLomake runs
 * the credential step, and its onValmis callback starts hiljainenKirjautuminen, which exchanges
 * the stored token with Traccar. On the Traccar path, TraccarLomake calls TraccarApi.login
 * directly, asking for a code when the server replies NeedsCode. Both paths store cookies through
 * tallennaEvasteet before calling onLoggedIn, and each form keeps its own field, error and busy
 * state in Compose.
 */
package fi.teltano

import android.content.Context
import android.webkit.CookieManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fi.teltano.yhteinen.Varit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Traccar-palvelin, jonka istuntoevästettä TraccarApi lukee, ja sen verkkopaneeli. */
private val EVASTEOSOITTEET = listOf("https://seuranta.example", "https://kartta.example")

/** Tallentaa Traccarin istuntoevästeet CookieManageriin, josta TraccarApi ja verkkopaneeli ne lukevat. */
private fun tallennaEvasteet(evasteet: List<String>) {
    // CookieManager is a process-wide singleton, so cookies written here are visible to any reader
    // of the same manager.
    val cm = CookieManager.getInstance()
    // Every cookie string is set for every address, so two addresses and three cookies make six
    // setCookie calls.
    EVASTEOSOITTEET.forEach { osoite -> evasteet.forEach { cm.setCookie(osoite, it) } }
    // flush writes the cookies held in memory to persistent storage, so they are not kept only in
    // memory.
    cm.flush()
}

/**
 * Hiljainen kirjautuminen Traccariin tallennetulla Kameraposti-tunnuksella. Palauttaa käyttäjän, tai
 * null, jos palvelin ei hyväksy tunnistetta; KamerapostiApi.Virhe 401 tarkoittaa, ettei tunnusta ole.
 */
suspend fun hiljainenKirjautuminen(context: Context, api: TraccarApi): TraccarApi.User? {
    // A failure here is not caught, so a KamerapostiApi.Virhe reaches the caller; LoginScreen
    // shows its message.
    val tunniste = KamerapostiApi(context).traccarTunnus()
    // The safe cast turns every LoginResult other than Success into null, and cookies are stored
    // only on success.
    val tulos = api.loginToken(tunniste) as? TraccarApi.LoginResult.Success ?: return null
    tallennaEvasteet(tulos.setCookies)
    return tulos.user
}

/** Kirjautumisnäkymä: Kameraposti-tunnus (myös Google ja passkey) tai Traccar-tunnus. */
@Composable
fun LoginScreen(api: TraccarApi, onLoggedIn: (TraccarApi.User) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val kp = remember { KamerapostiApi(context) }
    // An empty string means no error is shown.
    var virhe by remember { mutableStateOf("") }
    // False means the Kameraposti form is shown, which is the form the screen opens with.
    var traccarTunnus by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Teltano", fontSize = 32.sp, fontWeight = FontWeight.Bold, color = Varit.metsa)
        if (!traccarTunnus) {
            Text("Kirjaudu Kameraposti-tunnuksellasi.")
            KamerapostiLomake(kp) {
                scope.launch {
                    try {
                        // A null result from the silent login becomes a generic message; a user is
                        // passed on to onLoggedIn.
                        hiljainenKirjautuminen(context, api)?.let(onLoggedIn)
                            ?: run { virhe = "Kirjautuminen ei onnistunut. Yritä uudelleen." }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown before the generic catch, so a cancelled scope
                        // is not reported as a connection error.
                        throw e
                    } catch (e: KamerapostiApi.Virhe) {
                        // A null message becomes empty, and nothing is then shown.
                        virhe = e.message.orEmpty()
                    } catch (_: Exception) {
                        virhe = "Ei yhteyttä palvelimeen."
                    }
                }
            }
        } else {
            // Cookies are stored before onLoggedIn, so whatever runs after login already finds the
            // session.
            TraccarLomake(api) { evasteet, kayttaja ->
                tallennaEvasteet(evasteet)
                onLoggedIn(kayttaja)
            }
        }
        if (virhe.isNotEmpty()) Text(virhe, color = Varit.oranssi)
        HorizontalDivider()
        // Clearing the error on each toggle stops a message from one form showing under the other.
        TextButton(onClick = { traccarTunnus = !traccarTunnus; virhe = "" }) {
            Text(if (traccarTunnus) "Kirjaudu Kameraposti-tunnuksella" else "Kirjaudu Traccar-tunnuksella")
        }
    }
}

/**
 * Kameraposti-kirjautuminen: sähköposti ja salasana, tarvittaessa kaksivaiheinen koodi, sekä Google ja
 * passkey. [onValmis] kutsutaan, kun tunnus on tallennettu.
 */
@Composable
fun KamerapostiLomake(kp: KamerapostiApi, onValmis: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val salasana = remember { mutableStateOf("") }
    val koodi = remember { mutableStateOf("") }
    // An empty challenge means the email and password step; a non-empty one means the two-factor
    // code step.
    val haaste = remember { mutableStateOf("") }
    val virhe = remember { mutableStateOf("") }
    val kiire = remember { mutableStateOf(false) }
    // aja clears the error, marks the form busy and launches the step, but never resets kiire
    // itself; the launched step must do that, as tunnistuksella does in its finally block.
    fun aja(vaihe: suspend () -> Unit) {
        virhe.value = ""
        kiire.value = true
        scope.launch { vaihe() }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (haaste.value.isEmpty()) {
            Kentta(email, "Sähköposti", KeyboardType.Email)
            Kentta(salasana, "Salasana", KeyboardType.Password)
        } else {
            Text("Anna kaksivaiheisen tunnistuksen koodi.")
            Kentta(koodi, "Koodi", KeyboardType.Number)
        }
        // In the first step, email must be non-blank, but the password only needs to be non-empty,
        // so a password of spaces counts. In the code step, only a non-blank code is needed; " "
        // leaves the button disabled.
        val taytetty = if (haaste.value.isEmpty()) email.value.isNotBlank() && salasana.value.isNotEmpty() else koodi.value.isNotBlank()
        Button(
            onClick = {
                aja(KamerapostiKirjautuminenLambda(haaste.value.ifEmpty { null }, kp, email, salasana, koodi, onValmis, haaste, virhe, kiire)::invoke)
            },
            enabled = taytetty && !kiire.value,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Varit.metsa),
        ) { Text("Kirjaudu") }
        if (haaste.value.isEmpty()) {
            // Google and passkey are offered only in the first step, and only when their flags
            // allow.
            if (googleKaytossa) {
                OutlinedButton(onClick = {
                    aja { tunnistuksella(onValmis, haaste, virhe, kiire, { googleIdTunnus(context) }) { kp.kirjauduGooglella(it) } }
                }, enabled = !kiire.value, modifier = Modifier.fillMaxWidth()) { Text("Kirjaudu Googlella") }
            }
            if (passkeyTuettu) {
                OutlinedButton(onClick = {
                    aja {
                        // pyynto is filled inside tunnista, and tunnistuksella calls kirjaudu only
                        // after tunnista returns Onnistui, so the request id is set by then.
                        var pyynto = ""
                        // The first component of the passkey challenge is kept as the request id;
                        // the second goes to the device prompt.
                        val tunnista = suspend { kp.passkeyHaaste().let { (id, optiot) -> pyynto = id; passkeyVastaus(context, optiot) } }
                        tunnistuksella(onValmis, haaste, virhe, kiire, tunnista) { kp.kirjauduPasskeylla(pyynto, it) }
                    }
                }, enabled = !kiire.value, modifier = Modifier.fillMaxWidth()) { Text("Kirjaudu avainkoodilla") }
            }
        } else {
            // Cancelling clears the challenge and code, which returns the form to the first step
            // with email and password still filled in.
            TextButton(onClick = { haaste.value = ""; koodi.value = "" }) { Text("Peruuta") }
        }
        if (kiire.value) CircularProgressIndicator(color = Varit.metsa)
        if (virhe.value.isNotEmpty()) Text(virhe.value, color = Varit.oranssi)
    }
}

/**
 * Google- tai passkey-kirjautuminen: [tunnista] hakee laitteelta tunnistuksen, jonka [kirjaudu] vaihtaa
 * Kameraposti-tunnukseen.
 */
private suspend fun tunnistuksella(
    onValmis: () -> Unit,
    haaste: MutableState<String>,
    virhe: MutableState<String>,
    kiire: MutableState<Boolean>,
    tunnista: suspend () -> Tunnistus,
    kirjaudu: suspend (String) -> KamerapostiApi.Tulos,
) {
    try {
        // Peruttu deliberately shows nothing, since the user cancelled the prompt.
        when (val tunnistus = tunnista()) {
            is Tunnistus.Onnistui -> kamerapostiKasittele(onValmis, haaste, kirjaudu(tunnistus.arvo))
            Tunnistus.Peruttu -> {}
            Tunnistus.EiTunnusta -> virhe.value = "Laitteella ei ole tunnusta tähän kirjautumiseen."
            Tunnistus.EiTuettu -> virhe.value = "Laite ei tue tätä kirjautumista."
            is Tunnistus.Virhe -> virhe.value = "Kirjautuminen ei onnistunut. Yritä uudelleen."
        }
    } catch (e: CancellationException) {
        // Cancellation propagates, but the finally block still clears the busy flag.
        throw e
    } catch (e: KamerapostiApi.Virhe) {
        // Errors from kirjaudu that KamerapostiApi raises show their own message; any other
        // exception counts as a connection failure.
        virhe.value = e.message.orEmpty()
    } catch (_: Exception) {
        virhe.value = "Ei yhteyttä Kamerapostiin."
    } finally {
        // Runs on every path, so the buttons that aja disabled are enabled again.
        kiire.value = false
    }
}

/** Traccar-tunnuksen kirjautuminen; palvelimen pyytäessä kysytään TOTP-koodi. */
@Composable
private fun TraccarLomake(api: TraccarApi, onOk: (List<String>, TraccarApi.User) -> Unit) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val salasana = remember { mutableStateOf("") }
    val koodi = remember { mutableStateOf("") }
    // Set only by a NeedsCode reply and never reset in this form, so the code field stays once
    // shown.
    var koodiTarvitaan by remember { mutableStateOf(false) }
    var virhe by remember { mutableStateOf("") }
    var kiire by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Kirjaudu Traccar-tunnuksellasi.")
        Kentta(email, "Sähköposti", KeyboardType.Email)
        Kentta(salasana, "Salasana", KeyboardType.Password)
        if (koodiTarvitaan) Kentta(koodi, "Koodi", KeyboardType.Number)
        // A code is required only after the server has asked for one.
        val taytetty = email.value.isNotBlank() && salasana.value.isNotEmpty() && (!koodiTarvitaan || koodi.value.isNotBlank())
        Button(
            onClick = {
                virhe = ""
                kiire = true
                scope.launch {
                    try {
                        // Email and code are trimmed but the password is sent as typed. The code
                        // is sent only once it is required, otherwise null; with koodiTarvitaan
                        // false, even a typed code is dropped.
                        when (val r = api.login(email.value.trim(), salasana.value, koodi.value.trim().takeIf { koodiTarvitaan })) {
                            is TraccarApi.LoginResult.Success -> onOk(r.setCookies, r.user)
                            // The user then enters the code and presses the button again, which
                            // resends all three values.
                            TraccarApi.LoginResult.NeedsCode -> koodiTarvitaan = true
                            else -> virhe = "Sähköposti, salasana tai koodi on väärin."
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        virhe = "Ei yhteyttä palvelimeen."
                    } finally {
                        // The busy flag is cleared on success, failure and cancellation alike.
                        kiire = false
                    }
                }
            },
            enabled = taytetty && !kiire,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Varit.metsa),
        ) { Text("Kirjaudu") }
        if (virhe.isNotEmpty()) Text(virhe, color = Varit.oranssi)
    }
}

@Composable
private fun Kentta(arvo: MutableState<String>, otsikko: String, tyyppi: KeyboardType) {
    // A single-line field bound directly to the caller's state. The Password keyboard type also
    // masks the text, so the type chooses both the keyboard and the masking.
    OutlinedTextField(
        value = arvo.value,
        onValueChange = { arvo.value = it },
        label = { Text(otsikko) },
        singleLine = true,
        visualTransformation = if (tyyppi == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = tyyppi),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Ilmoitus uudesta versiosta sovelluksen päällä. */
@Composable
fun UpdateNotice(versio: String, onLataa: () -> Unit, onPiilota: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, with the 12 dp padding added after it.
    Surface(modifier.padding(12.dp), shape = MaterialTheme.shapes.large, color = Varit.metsa, shadowElevation = 6.dp) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // weight(1f) gives the text all width the two buttons leave, and the top padding lines
            // it up with the button text.
            Text("Uusi versio $versio on saatavilla.", color = Color.White, modifier = Modifier.weight(1f).padding(top = 12.dp))
            TextButton(onClick = onLataa) { Text("Lataa", color = Color.White) }
            TextButton(onClick = onPiilota) { Text("Piilota", color = Color.White) }
        }
    }
}
