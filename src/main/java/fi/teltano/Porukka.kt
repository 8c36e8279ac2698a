/*
 * Defines the serializable group model and the Compose screen where a signed-in user manages
 * groups: sharing their own location and each of their own devices per group, joining by code,
 * creating, leaving and deleting groups, and removing members. Every server action goes through
 * suorita, which runs one action at a time on the screen's coroutine scope and then reloads the
 * list through lataa. Destructive actions wait in vahvistettava until the dialog is confirmed.
 * Turning own location on may first launch a permission request, whose callback picks the waiting
 * group back up from odottaaLupaa.
 */
package fi.teltano

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fi.teltano.yhteinen.Varit
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/**
 * One group as the screen reads it. When vetaja is true, the card shows the leader actions: invite
 * code, deleting the group and removing members. The list fields default to empty, so a serialized
 * form without them still decodes.
 */
@Serializable
data class Porukka(
    val id: Long,
    val nimi: String,
    val vetaja: Boolean = false,
    val jasenet: List<PorukanJasen> = emptyList(),
    val koirat: List<PorukanKoira> = emptyList(),
)

/**
 * Formats the last-send instant as hour without a leading zero, a dot and two-digit minutes, for
 * example 9:05 becomes "9.05". The zone is required because an Instant carries no hour field of
 * its own, and formatting it without a zone fails.
 */
private val KELLO_JAKO: DateTimeFormatter =
    DateTimeFormatter.ofPattern("H.mm").withZone(ZoneId.of("Europe/Helsinki"))

@Composable
internal fun PorukkaNakyma(
    tila: PorukanTila,
    api: PorukkaApi,
    tilanne: Tilanne,
    traccar: TraccarApi,
    nimi: String,
    onKirjaudu: () -> Unit,
    onViesti: (String) -> Unit,
) {
  /**
   * Server calls from suorita run in this scope, so leaving the screen cancels them, apart from
   * the NonCancellable part of jaaOma.
   */
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  val jako = remember { OmaJako(context) }
  val omatLaitteet by tilanne.devices.collectAsStateWithLifecycle()
  val omatHenkilot by tilanne.henkilot.collectAsStateWithLifecycle()
  val porukanLaitteet by tila.devices.collectAsStateWithLifecycle()
  /**
   * The State object is kept, not only its value, because poistuPorukasta receives it. The value
   * is the id of the group the own location goes to, or null when it is not being shared.
   */
  val omaPorukkaTila = OmaJako.tila.collectAsStateWithLifecycle()
  val omaPorukka by omaPorukkaTila
  val lahetetty by OmaJako.lahetetty.collectAsStateWithLifecycle()
  val omaVirhe by OmaJako.virhe.collectAsStateWithLifecycle()
  /**
   * Holds the group whose share waits for the permission result. It is cleared as soon as the
   * result arrives.
   */
  var odottaaLupaa by remember { mutableStateOf<Porukka?>(null) }
  /**
   * Local copy of tila.porukat, not a collected flow. It changes only in lataa, after paivitaLista
   * has finished.
   */
  var porukat by remember { mutableStateOf(tila.porukat.value) }
  /**
   * These three State objects are kept so the helper functions can write to them directly, for
   * example to clear the join code after a successful join.
   */
  val uusiNimiTila = remember { mutableStateOf("") }
  var uusiNimi by uusiNimiTila
  val koodiTila = remember { mutableStateOf("") }
  var koodi by koodiTila
  /**
   * Pairs the group id with the code, so the code is shown only on the card of the group it was
   * created for.
   */
  val kutsukoodiTila = remember { mutableStateOf<Pair<Long, String>?>(null) }
  var kutsukoodi by kutsukoodiTila
  /**
   * While true, suorita ignores new actions and every switch and form button is disabled.
   */
  var kesken by remember { mutableStateOf(false) }
  var virhe by remember { mutableStateOf<String?>(null) }
  // Vahvistusta vaativat toiminnot kulkevat saman dialogin kautta.
  var vahvistettava by remember { mutableStateOf<Pair<String, suspend () -> Unit>?>(null) }

  /**
   * paivitaLista must finish before the value is read. Otherwise porukat would keep the old list.
   */
  suspend fun lataa() {
    tila.paivitaLista()
    porukat = tila.porukat.value
    // Tilanteen päivityksen virhe ei kaada toimintoa.
    runCatching { tilanne.refresh() }
  }

  /**
   * Runs one action, then reloads. Calls made while another action is running are dropped without
   * any message. Any non-cancellation exception puts its message, or a fallback text, in virhe.
   * Cancellation is rethrown so the scope can end, and finally always clears kesken.
   */
  fun suorita(toiminto: suspend () -> Unit) {
    if (kesken) return
    scope.launch {
      kesken = true
      virhe = null
      try {
        toiminto()
        lataa()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // Ryhmätoimintojen virheet pysyvät lomakkeella ja voi yrittää uudelleen.
        virhe = e.message ?: "Ei yhteyttä palvelimeen."
      } finally {
        kesken = false
      }
    }
  }

  /**
   * NonCancellable lets the sharing change finish even if the screen's scope is cancelled midway.
   * The confirmation message is sent only when the helper returns normally. A thrown error reaches
   * suorita and ends up in virhe.
   */
  suspend fun jaaOma(p: Porukka, paalle: Boolean) {
    withContext(NonCancellable) {
      fi.teltano.jaaOma(paalle, jako, p, nimi, traccar, api)
    }
    onViesti(
        if (paalle) "Oma sijaintisi näkyy nyt porukalle ${p.nimi}."
        else "Oman sijainnin jako lopetettu."
    )
  }

  /**
   * Runs once when the screen enters composition. The empty action still goes through suorita, so
   * the first lataa gets the busy flag and the error display.
   */
  LaunchedEffect(Unit) { suorita {} }

  /**
   * Only the fine location result decides the outcome. A refused notification permission does not
   * stop sharing from starting.
   */
  val lupa = rememberLauncherForActivityResult(
      ActivityResultContracts.RequestMultiplePermissions()
  ) { tulos ->
    val porukka = odottaaLupaa
    odottaaLupaa = null
    // A result with no waiting group is ignored.
    if (porukka == null) return@rememberLauncherForActivityResult
    if (tulos[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
      suorita { jaaOma(porukka, true) }
    } else {
      virhe = "Oman sijainnin jakoon tarvitaan tarkka sijaintilupa."
    }
  }

  Column(
      modifier = Modifier
          .padding(horizontal = 24.dp)
          .padding(bottom = 32.dp)
          .verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(12.dp)
  ) {
    Text("Porukka", color = Varit.tumma, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    Text(
        "Porukan jäsenet näkevät kartallaan vain sen, minkä jaat. Valitse porukan kohdalta kytkimillä, jaatko oman sijaintisi ja koirasi.",
        color = Varit.harmaa, fontSize = 15.sp
    )
    // Without a working login, only the sign-in prompt and, when own sharing is active, a local
    // stop button are shown.
    if (!api.kaytossa) {
      Text(
          "Porukka tarvitsee Kameraposti-kirjautumisen. Kirjaudu uudelleen, niin porukat, kutsut ja liittyminen näkyvät.",
          color = Varit.oranssi
      )
      Button(onClick = onKirjaudu, modifier = Modifier.fillMaxWidth()) {
        Text("Kirjaudu")
      }
      // Oman jaon voi lopettaa myös ilman kirjautumista.
      if (omaPorukka != null) {
        Text("Jaat edelleen oman sijaintisi porukalle.",
            color = Varit.tumma, fontWeight = FontWeight.Bold)
        // Stops sharing through jako alone, without any server call and without going through
        // suorita.
        OutlinedButton(onClick = {
          jako.lopetaPaikallisesti()
          onViesti("Oman sijainnin jako lopetettu.")
        }, modifier = Modifier.fillMaxWidth()) {
          Text("Lopeta jako")
        }
      }
    } else {
      // One card per group, in the order of the loaded list.
      porukat.forEach { p ->
        Surface(shape = RoundedCornerShape(16.dp), color = Color(0xFFF1F4EF)) {
          Column(
              modifier = Modifier.padding(14.dp).fillMaxWidth(),
              verticalArrangement = Arrangement.spacedBy(6.dp)
          ) {
            Text(
                "${p.nimi}${if (p.vetaja) " · vetäjä" else ""}",
                color = Varit.tumma, fontSize = 18.sp, fontWeight = FontWeight.Bold
            )
            Text(
                "Jäsenet: " + p.jasenet.joinToString(", ") {
                  "${it.nimi}${if (it.vetaja) " (vetäjä)" else ""}"
                },
                color = Varit.harmaa, fontSize = 14.sp
            )
            // Henkilöiden jakamat sijainnit erotetaan koirista.
            val (ihmiset, koirat) =
                p.koirat.partition { it.henkilo || porukanLaitteet[it.id]?.henkilo == true }
            Text(
                if (koirat.isEmpty()) "Porukalle ei ole jaettu koiria."
                else "Jaetut koirat: " + koirat.joinToString(", ") {
                  "${it.nimi} (${it.omistaja})"
                },
                color = Varit.harmaa, fontSize = 14.sp
            )
            if (ihmiset.isNotEmpty()) Text(
                "Sijaintinsa jakavat: " + ihmiset.joinToString(", ") { it.omistaja },
                color = Varit.harmaa, fontSize = 14.sp
            )
            Text(
                "Jaa porukalle ${p.nimi}",
                modifier = Modifier.padding(top = 6.dp), color = Varit.tumma,
                fontSize = 15.sp, fontWeight = FontWeight.Bold
            )
            // The other group that currently gets the own location, if any. It stays null when
            // this card's group is the target.
            val muu = porukat.firstOrNull { it.id == omaPorukka && it.id != p.id }
            // The switch shows on when this phone shares to this group, or when any of the user's
            // person entries already points to it, for example one shared from another phone.
            val jakaa = omaPorukka == p.id ||
                omatHenkilot.values.any { it.groupId == p.id }
            val hintaTausta =
                "Jako jatkuu taustalla. Jos suljet sovelluksen kokonaan, jako jatkuu, " +
                    "kun avaat sen."
            JakoRivi(
                otsikko = "Oma sijaintini",
                selite = when {
                  // The first matching branch wins. For example, with omaPorukka equal to p.id and
                  // lahetetty set, the line reads "Jaetaan. Viimeksi lähetetty klo 14.07 …". The
                  // !! relies on the null check in the same condition.
                  omaPorukka == p.id && lahetetty != null -> "Jaetaan. Viimeksi lähetetty klo " +
                      KELLO_JAKO.format(Instant.ofEpochMilli(lahetetty!!)) + ". $hintaTausta"
                  omaPorukka == p.id -> "Jaetaan, kun puhelin saa sijainnin. $hintaTausta"
                  jakaa -> "Jaettu toisesta puhelimesta tai aiemmalta kirjautumiselta. " +
                      "Pois lopettaa jaon."
                  muu != null -> "Nyt jaettu porukalle ${muu.nimi}. " +
                      "Päälle siirtää jaon tähän porukkaan."
                  else -> "Pois: sijaintiasi ei lähetetä kenellekään."
                },
                paalla = jakaa,
                kaytossa = !kesken
            ) { paalle ->
              val hasFinePermission =
                  ContextCompat.checkSelfPermission(
                      context, Manifest.permission.ACCESS_FINE_LOCATION
                  ) == PackageManager.PERMISSION_GRANTED
              // The notification permission exists only from API 33. Below that it is treated as
              // granted.
              val hasNotificationPermission =
                  Build.VERSION.SDK_INT < 33 ||
                      ContextCompat.checkSelfPermission(
                          context, Manifest.permission.POST_NOTIFICATIONS
                      ) == PackageManager.PERMISSION_GRANTED
              // Only switching on needs permissions. If either one is missing, the whole set is
              // requested, and the share continues in the launcher callback. Switching off always
              // goes straight to jaaOma.
              if (paalle && (!hasFinePermission || !hasNotificationPermission)) {
                // Ilmoituslupa pyydetään samalla kuin sijaintiluvat.
                odottaaLupaa = p
                // The coarse location permission is requested together with the fine one.
                lupa.launch(buildList {
                  add(Manifest.permission.ACCESS_FINE_LOCATION)
                  add(Manifest.permission.ACCESS_COARSE_LOCATION)
                  if (Build.VERSION.SDK_INT >= 33) {
                    add(Manifest.permission.POST_NOTIFICATIONS)
                  }
                }.toTypedArray())
              } else suorita { jaaOma(p, paalle) }
            }
            // The background sharing error is shown only under the group that receives the own
            // location.
            if (omaPorukka == p.id) {
              omaVirhe?.let { Text(it, color = Varit.oranssi, fontSize = 14.sp) }
            }
            // Every own device is offered in every group, sorted by name. Its switch is on when
            // the device's groupId equals this group.
            val laitteet = omatLaitteet.values.sortedBy { it.name }
            if (laitteet.isEmpty()) Text(
                "Sinulla ei ole vielä koiria. Lisää koira kartan +-napista.",
                color = Varit.harmaa, fontSize = 14.sp
            )
            laitteet.forEach { laite ->
              val toisessaPorukassa = porukat.firstOrNull {
                it.id == laite.groupId && it.id != p.id
              }
              JakoRivi(
                laite.name, toisessaPorukassa?.let {
                  "Nyt jaettu porukalle ${it.nimi}. Päälle siirtää jaon tähän porukkaan."
                },
                laite.groupId == p.id, !kesken
              ) { paalle -> suorita { jaaTaiLopetaKoira(paalle, api, p, laite, onViesti) } }
            }
            Text(
                "Päällä: porukan jäsenet näkevät sijainnin kartallaan. Pois: eivät näe.",
                color = Varit.harmaa, fontSize = 13.sp
            )
            // The code is shown in groups of four, for example "ABCD1234" becomes "ABCD-1234", and
            // a 12-character code becomes three groups.
            kutsukoodi?.takeIf { it.first == p.id }?.let { (_, koodiArvo) ->
              Text(
                  "Kutsukoodi: " + koodiArvo.chunked(4).joinToString("-"),
                  color = Varit.metsa, fontSize = 22.sp, fontWeight = FontWeight.Bold
              )
              Text(
                  "Voimassa 24 h. Jäsen syöttää koodin kohtaan Liity porukkaan.",
                  color = Varit.harmaa, fontSize = 13.sp
              )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
              // Leaders get an invite code button and group deletion. Other members get only the
              // option to leave.
              if (p.vetaja) {
                OutlinedButton(onClick = {
                  suorita { kutsukoodiHaku(p, api, kutsukoodiTila) }
                }) { Text("Luo kutsukoodi") }
                // Deletion is only staged here. It runs when the dialog below is confirmed.
                TextButton(onClick = {
                  vahvistettava = "Poistetaanko porukka ${p.nimi}? " +
                      "Kaikkien jäsenten koirien ja sijaintien jako päättyy." to suspend {
                    poistaPorukka(api, p, onViesti)
                  }
                }) { Text("Poista porukka") }
              } else TextButton(onClick = {
                vahvistettava = "Poistutaanko porukasta ${p.nimi}? " +
                    "Jakamasi koirat ja oma sijaintisi poistuvat porukan kartalta." to suspend {
                  poistuPorukasta(p, jako, traccar, api, onViesti, omaPorukkaTila)
                }
              }) { Text("Poistu") }
            }
            // Leaders see every member who is not a leader, each with a removal that also waits
            // for confirmation.
            if (p.vetaja) p.jasenet.filterNot { it.vetaja }.forEach { jasen ->
              Row(
                  horizontalArrangement = Arrangement.Start,
                  verticalAlignment = Alignment.CenterVertically
              ) {
                Text(jasen.nimi, fontSize = 14.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = {
                  vahvistettava =
                      "Poistetaanko ${jasen.nimi} porukasta ${p.nimi}?" to suspend {
                        poistaJasenPorukasta(api, p, jasen)
                      }
                }) { Text("Poista") }
              }
            }
          }
        }
      }
      Spacer(Modifier.height(4.dp))
      Text("Liity porukkaan", fontWeight = FontWeight.Bold, color = Varit.tumma)
      Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = koodi,
            onValueChange = { koodi = it.filter { c -> c.isLetterOrDigit() }.uppercase().take(12) },
            modifier = Modifier.weight(1f), singleLine = true, label = { Text("Koodi") }
        )
        Spacer(Modifier.width(8.dp))
        Button(
            onClick = { suorita { liityPorukkaan(api, onViesti, koodiTila) } },
            enabled = koodi.length >= 8 && !kesken
        ) { Text("Liity") }
      }
      Text("Luo uusi porukka", fontWeight = FontWeight.Bold, color = Varit.tumma)
      Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = uusiNimi,
            onValueChange = { uusiNimi = it.take(60) },
            modifier = Modifier.weight(1f), singleLine = true, label = { Text("Porukan nimi") }
        )
        Spacer(Modifier.width(8.dp))
        Button(
            onClick = { suorita { luoPorukka(api, uusiNimiTila) } },
            enabled = uusiNimi.isNotBlank() && !kesken
        ) { Text("Luo") }
      }
      // Errors from suorita and from a refused permission are shown only here, below the forms of
      // the signed-in view.
      virhe?.let { Text(it, color = Varit.oranssi) }
    }
  }
  /**
   * The dialog closes before the action starts. If another action is still running at that moment,
   * suorita drops the confirmed action.
   */
  vahvistettava?.let { (teksti, toiminto) ->
    AlertDialog(
        onDismissRequest = { vahvistettava = null },
        text = { Text(teksti) },
        confirmButton = {
          TextButton(onClick = {
            vahvistettava = null
            suorita { toiminto() }
          }) { Text("Vahvista") }
        },
        dismissButton = {
          TextButton(onClick = { vahvistettava = null }) { Text("Peruuta") }
        }
    )
  }
}

// Jakokytkimen rivi: otsikko, valinnainen selite ja kytkin.
@Composable
private fun JakoRivi(
    otsikko: String,
    selite: String?,
    paalla: Boolean,
    kaytossa: Boolean,
    onMuutos: (Boolean) -> Unit,
) {
  // The text column takes all width left beside the switch, and the row is at least 48 dp high.
  Row(
      modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
  ) {
    Column(
        modifier = Modifier.weight(1f).padding(end = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
      Text(otsikko, color = Varit.tumma, fontSize = 16.sp)
      selite?.let { Text(it, color = Varit.harmaa, fontSize = 13.sp) }
    }
    // The switch keeps no state of its own. It shows paalla, and onMuutos receives the requested
    // new value, so its position changes only when the caller's data does, which for the group
    // rows means after lataa.
    Switch(checked = paalla, onCheckedChange = onMuutos, enabled = kaytossa)
  }
}
