/*
 * Destroys the held WebView when Compose disposes the effect that returned this result.
 */
package fi.teltano

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

class WebViewDisposer(
    private val webView: WebView
) : DisposableEffectResult {
    override fun dispose() {
        webView.destroy()
    }
}
