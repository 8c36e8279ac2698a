/*
 * Wraps the given content in a MaterialTheme whose colour scheme is picked by the dark flag, with
 * both schemes built from the Varit colours.
 */
package fi.teltano.yhteinen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** Sovelluksen Material-teema; tumma kuten Theme.Seuranta.Tumma. */
@Composable
fun SeurantaTeema(dark: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (dark) {
            darkColorScheme(primary = Varit.metsa, secondary = Varit.oranssi, background = Varit.tumma, surface = Varit.tumma)
        } else {
            // The light scheme keeps the default backgrounds and uses the dark colour only for
            // text and icons drawn on them.
            lightColorScheme(primary = Varit.metsa, secondary = Varit.oranssi, onBackground = Varit.tumma, onSurface = Varit.tumma)
        },
        content = content,
    )
}
