/*
 * Renders the areas screen and the overlays and dialogs used to draw and save geofence areas. The
 * area list shows one switch per alarm type and one row per area, and it sends every action back
 * through callbacks. While an area is being drawn, a top card picks polygon or circle and a bottom
 * bar adjusts the circle radius through a logarithmic slider. Before saving a new area, a dialog
 * asks for its name and dogs. A second dialog loads which devices an area is linked to, then links
 * or unlinks only the devices whose selection changed.
 */
package fi.teltano

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fi.teltano.TraccarApi.Device
import fi.teltano.TraccarApi.Geofence
import fi.teltano.yhteinen.Varit
import java.util.concurrent.CancellationException
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Maps a slider position in 0..1 to a radius of 25 * 200^arvo, so 0 gives 25 and 1 gives 5000.
 * Radii below 1000 are rounded to a multiple of 5 and larger ones to a multiple of 50. For
 * example, 0.5 gives about 353.6 and rounds to 355, while 0.8 gives about 1733 and rounds to 1750.
 */
internal fun sadeLiukuarvosta(arvo: Float): Double {
    val s = 25.0 * 200.0.pow(arvo.toDouble())
    return if (s < 1000) (s / 5).roundToInt() * 5.0 else (s / 50).roundToInt() * 50.0
}

/**
 * Inverse of sadeLiukuarvosta, ignoring its rounding: 355 gives ln(14.2)/ln(200) ≈ 0.501. Radii
 * under 25 or over 5000 are clamped to the slider ends 0 and 1.
 */
internal fun liukuarvoSateesta(sade: Double): Float {
    return (ln(sade / 25.0) / ln(200.0)).toFloat().coerceIn(0f, 1f)
}

/**
 * Holds no state of its own apart from each row's menu flag, and every change goes through the on*
 * callbacks. halytykset being null means the alarm settings have not loaded yet, and kiireinen
 * disables the switches while a change is in progress.
 */
@Composable
internal fun AlueetSisalto(
    alueet: List<Geofence>,
    halytykset: Map<Halytys, Boolean>?,
    halytysTila: String?,
    kiireinen: Boolean,
    onHalytys: (Halytys, Boolean) -> Unit,
    onUusi: () -> Unit,
    onNayta: (Geofence) -> Unit,
    onLaitteet: (Geofence) -> Unit,
    onPoista: (Geofence) -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 24.dp)
            .padding(bottom = 32.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Alueet", fontSize = 24.sp, fontWeight = FontWeight.Bold)

        Text(
            "HÄLYTYKSET",
            color = Color(0xFF6B7280),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.5.sp,
        )
        // A null map shows a spinner in place of the switches. An empty map instead shows every
        // switch as off.
        if (halytykset == null) {
            CircularProgressIndicator(Modifier.padding(8.dp))
        } else {
            Halytys.entries.forEach { halytys ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(halytys.otsikko, fontSize = 16.sp, modifier = Modifier.weight(1f))
                    // A missing key and a false value both show the switch as off. The switch
                    // reports the requested state to onHalytys and does not change any state
                    // itself.
                    Switch(
                        checked = halytykset[halytys] == true,
                        onCheckedChange = { onHalytys(halytys, it) },
                        enabled = !kiireinen,
                    )
                }
            }
        }
        Text(
            "Hälytys tulee vain koirista, jotka on valittu alueelle " +
                "(Valitse koirat -nappi alueen kohdalla).",
            color = Color(0xFF6B7280),
            fontSize = 13.sp,
        )
        // An optional status message from the caller is shown in orange under the alarm switches.
        if (halytysTila != null) {
            Text(halytysTila, color = Varit.oranssi, fontSize = 13.sp)
        }

        Text(
            "OMAT ALUEET",
            color = Color(0xFF6B7280),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.5.sp,
        )

        if (alueet.isEmpty()) {
            Text("Ei vielä alueita.", color = Color(0xFF6B7280))
        }

        // The menu flag is remembered by the row's position in this loop, not by the area's id.
        alueet.forEach { alue ->
            var menu by remember { mutableStateOf(false) }
            // The area string is parsed again on every recomposition. If the parse fails or the
            // shape has no description, the same fallback text is shown.
            val muoto = Wkt.parse(alue.area)
            // Tapping anywhere on the row does the same as the menu's "Näytä kartalla" item.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onNayta(alue) }
                    .padding(vertical = 6.dp),
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(alue.name, fontSize = 17.sp)
                    Text(
                        if (muoto != null) {
                            Wkt.kuvaus(muoto) ?: "Muoto, jota kartta ei osaa näyttää"
                        } else {
                            "Muoto, jota kartta ei osaa näyttää"
                        },
                        color = Color(0xFF6B7280),
                        fontSize = 13.sp,
                    )
                }
                OutlinedButton(onClick = { onLaitteet(alue) }) {
                    Text("Valitse koirat")
                }
                // The Box anchors the dropdown to the overflow icon, so the menu opens next to it.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { menu = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "Toiminnot")
                    }
                    DropdownMenu(
                        expanded = menu,
                        onDismissRequest = { menu = false },
                    ) {
                        // Both menu items close the menu before invoking their callback, so the
                        // menu is not left open over whatever the callback shows.
                        DropdownMenuItem(
                            text = { Text("Näytä kartalla") },
                            onClick = {
                                menu = false
                                onNayta(alue)
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Poista") },
                            onClick = {
                                menu = false
                                onPoista(alue)
                            },
                        )
                    }
                }
            }
        }

        Button(onClick = onUusi, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Default.Add, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Piirrä uusi alue")
        }
    }
}

/**
 * Floating card under the status bar that switches between polygon and circle through onMuoto. Its
 * hint text shows the current corner count for a polygon.
 */
@Composable
internal fun PiirtoOhje(
    piirto: Piirto,
    onMuoto: (PiirtoMuoto) -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier
            .statusBarsPadding()
            .padding(16.dp),
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        shadowElevation = 6.dp,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = piirto.muoto == PiirtoMuoto.MONIKULMIO,
                    onClick = { onMuoto(PiirtoMuoto.MONIKULMIO) },
                    label = { Text("Moniöjes") },
                )
                FilterChip(
                    selected = piirto.muoto == PiirtoMuoto.YMPYRA,
                    onClick = { onMuoto(PiirtoMuoto.YMPYRA) },
                    label = { Text("Pyöreä") },
                )
            }
            Text(
                if (piirto.muoto == PiirtoMuoto.MONIKULMIO) {
                    "Napauta kartalta alueen kulmat (vähintään 3). " +
                        "Kulmia: ${piirto.kulmat.size}"
                } else {
                    "Napauta kartalta alueen keskipiste ja säädä säde."
                },
                fontSize = 15.sp,
            )
        }
    }
}

/**
 * Bottom bar for the drawing mode. The radius slider appears only for a circle, and Kumoa appears
 * only for a polygon and only once it has corners. Valmis is enabled when piirto.valmis is true.
 */
@Composable
internal fun PiirtoPalkki(
    piirto: Piirto,
    onSade: (Double) -> Unit,
    onKumoa: () -> Unit,
    onPeruuta: () -> Unit,
    onValmis: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(12.dp),
        shape = RoundedCornerShape(24.dp),
        color = Color.White,
        shadowElevation = 8.dp,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (piirto.muoto == PiirtoMuoto.YMPYRA) {
                Text("Säde ${Muotoilu.etaisyys(piirto.sade)}", fontWeight = FontWeight.SemiBold)
                // The thumb position is recomputed from piirto.sade each time, and changes go back
                // through the rounded radius. The thumb therefore snaps to the nearest rounded
                // radius and follows whatever radius the caller stores.
                Slider(
                    value = liukuarvoSateesta(piirto.sade),
                    onValueChange = { onSade(sadeLiukuarvosta(it)) },
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onPeruuta) { Text("Peruuta") }
                if (piirto.muoto == PiirtoMuoto.MONIKULMIO) {
                    OutlinedButton(onClick = onKumoa, enabled = piirto.kulmat.isNotEmpty()) {
                        Text("Kumoa")
                    }
                }
                Button(
                    onClick = onValmis,
                    enabled = piirto.valmis,
                    modifier = Modifier.weight(1f),
                ) { Text("Valmis") }
            }
        }
    }
}

/* ---------------- Dialogit ---------------- */

@Composable
internal fun TallennaAlueDialog(
    laitteet: List<Device>,
    onTallenna: (String, Set<Long>) -> Unit,
    onPeruuta: () -> Unit,
) {
    // The name field starts empty, so Tallenna is disabled until a non-blank name is typed. The
    // name is trimmed only when it is passed to onTallenna.
    var nimi by remember { mutableStateOf("") }
    // Every device starts selected. remember captures laitteet on first composition, so devices
    // added later are not preselected.
    var valitut by remember { mutableStateOf(laitteet.map { it.id }.toSet()) }

    AlertDialog(
        onDismissRequest = onPeruuta,
        confirmButton = {
            TextButton(
                onClick = { onTallenna(nimi.trim(), valitut) },
                enabled = !nimi.isBlank(),
            ) { Text("Tallenna") }
        },
        dismissButton = { TextButton(onClick = onPeruuta) { Text("Peruuta") } },
        title = { Text("Uusi alue") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // An edit that would make the name longer than 40 characters is dropped entirely,
                // including a pasted text that is too long.
                OutlinedTextField(
                    value = nimi,
                    onValueChange = { if (it.length <= 40) nimi = it },
                    label = { Text("Alueen nimi") },
                    singleLine = true,
                )
                // The same picker is used in AlueenLaitteetDialog, and each toggle replaces
                // valitut with a new set.
                LaiteValinta(laitteet, valitut) { valitut = it }
            }
        },
    )
}

/**
 * Shows a spinner until the current links are known, then lets the user change the selection.
 * onValmis gets null when the dialog is dismissed or the save succeeds, or an error message when
 * the save fails.
 */
@Composable
internal fun AlueenLaitteetDialog(
    api: TraccarApi,
    alue: Geofence,
    laitteet: List<Device>,
    onValmis: (virhe: String?) -> Unit,
) {
    // Set of device ids linked to the area when the dialog loaded. It stays null until loading
    // succeeds and enables the Tallenna button only after that.
    var alussa by remember { mutableStateOf<Set<Long>?>(null) }
    var valitut by remember { mutableStateOf<Set<Long>>(emptySet()) }
    var tallennetaan by remember { mutableStateOf(false) }
    var virhe by remember { mutableStateOf<String?>(null) }

    // Hakee, mitkä laitteet ovat alueella, käymällä laitteiden alueet läpi.
    LaunchedEffect(alue.id) {
        try {
            // Makes one deviceGeofences request per device, one after another, so loading time
            // grows with the number of devices. Any failure leaves alussa null and shows the error
            // text.
            val liitetyt = laitteet.filter { laite ->
                api.deviceGeofences(laite.id).any { it.id == alue.id }
            }.map { it.id }.toSet()
            alussa = liitetyt
            valitut = liitetyt
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            virhe = "Valittujen koirien haku epäonnistui."
        }
    }

    // Setting this flag brings the effect into composition, and LaunchedEffect(Unit) runs it once.
    // The button is disabled while the flag is set, so a second save cannot start.
    if (tallennetaan) {
        // Tallennetaan vain muuttuneet laitteet
        LaunchedEffect(Unit) {
            var tulos: String? = null
            try {
                val vanhat = alussa ?: emptySet()
                // Only the differences are sent: with vanhat {1, 2} and valitut {2, 3}, device 3
                // is linked and device 1 is unlinked. The first failing call stops the loop, and
                // changes already made are kept.
                for (laiteId in valitut - vanhat) {
                    api.linkGeofence(laiteId, alue.id)
                }
                for (laiteId in vanhat - valitut) {
                    api.unlinkGeofence(laiteId, alue.id)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                tulos = "Koirien valinnan tallennus epäonnistui."
            }
            // The caller is told the outcome on success and on failure.
            onValmis(tulos)
        }
    }

    // Dismissing the dialog reports null, the same value as a successful save.
    AlertDialog(
        onDismissRequest = { onValmis(null) },
        confirmButton = {
            TextButton(
                onClick = { tallennetaan = true },
                enabled = alussa != null && !tallennetaan,
            ) { Text("Tallenna") }
        },
        dismissButton = { TextButton(onClick = { onValmis(null) }) { Text("Peruuta") } },
        title = { Text("${alue.name}: koirat") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // An error takes precedence over the loading spinner, and the picker appears only
                // after the links have loaded.
                when {
                    virhe != null -> Text(virhe!!, color = Varit.oranssi)
                    alussa == null -> CircularProgressIndicator()
                    else -> LaiteValinta(laitteet, valitut) { valitut = it }
                }
            }
        },
    )
}

/**
 * With no devices it shows a hint and returns early, so no list is drawn. Otherwise devices are
 * sorted by lowercased name, and each change is reported as a whole new set.
 */
@Composable
private fun LaiteValinta(
    laitteet: List<Device>,
    valitut: Set<Long>,
    onMuutos: (Set<Long>) -> Unit,
) {
    if (laitteet.isEmpty()) {
        Text(
            "Sinulla ei ole vielä koiria. Koirat voi valita myöhemmin: " +
                "Alueet > Valitse koirat.",
            fontSize = 14.sp,
        )
        return
    }
    Text("Hälytys näistä koirista:", fontSize = 14.sp)
    // The list is capped at 260 dp and scrolls inside the dialog.
    Column(
        modifier = Modifier
            .heightIn(max = 260.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
    ) {
        laitteet.sortedBy { it.name.lowercase() }.forEach { laite ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Tapping the row toggles the device in or out of the set, matching what
                        // the checkbox does.
                        onMuutos(
                            if (laite.id in valitut) valitut - laite.id else valitut + laite.id
                        )
                    },
            ) {
                Checkbox(
                    checked = laite.id in valitut,
                    onCheckedChange = {
                        onMuutos(if (it) valitut + laite.id else valitut - laite.id)
                    },
                )
                Text(laite.name)
            }
        }
    }
}
