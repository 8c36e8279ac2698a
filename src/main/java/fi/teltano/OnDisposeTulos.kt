/*
 * Supplies a Compose dispose result whose dispose step does nothing.
 */
package fi.teltano

import androidx.compose.runtime.DisposableEffectResult

internal class OnDisposeTulos : DisposableEffectResult {
    override fun dispose() {}
}
