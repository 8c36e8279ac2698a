package fi.teltano

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import fi.teltano.yhteinen.SeurantaTeema
import fi.teltano.yhteinen.UpdateCheck
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class MainActivity : ComponentActivity() {

    private val api by lazy {
        val http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
        TraccarApi("https://seuranta.example", http) {
            CookieManager.getInstance().getCookie("https://seuranta.example")
        }
    }

    /** Päivitystarkistuksen palauttama versio, tai null. */
    private var update by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        Push.luoKanava(this)
        setContent {
            SeurantaTeema(false) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    OwnerApp(api)
                    // A non-null version shows the notice on top of the app. Dismissing sets the
                    // state back to null, which hides it until the next check.
                    update?.let { versio ->
                        UpdateNotice(
                            versio,
                            onLataa = ::openUpdate,
                            onPiilota = { update = null },
                            modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding(),
                        )
                    }
                }
            }
        }
        checkForUpdate()
    }

    private fun checkForUpdate() {
        if (BuildConfig.KAUPPA) return // ei tarkistusta kauppakäännöksessä
        lifecycleScope.launch {
            // The fetch runs off the main thread. Its result, possibly null, is written back on
            // the main thread.
            update = withContext(Dispatchers.IO) {
                val http = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build()
                UpdateCheck.fetch(http, "https://seuranta.example", UPDATE_APP, "0.2.8")
            }
        }
    }

    fun openUpdate() {
        // If no app can open the link, the tap does nothing.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://seuranta.example$APK_PATH")))
        } catch (_: ActivityNotFoundException) {
            // ei selainta
        }
    }

    override fun onPause() {
        super.onPause()
        // Persist WebView cookies to storage when leaving the screen, so a session cookie that the
        // API reads back through CookieManager is not lost if the process is killed.
        CookieManager.getInstance().flush()
    }

    private companion object {
        private const val UPDATE_APP = "teltano"
        private const val APK_PATH = "/lataa/teltano.apk"
    }
}
