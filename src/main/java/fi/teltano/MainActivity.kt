/*
 * Hosts the owner app's Compose UI and its session flow. MainActivity builds one lazily created
 * TraccarApi and hands it a lambda that reads the WebView CookieManager's cookie for the API host.
 * onCreate runs the Push and OmaJako setup before setContent, then starts an update check whose
 * result sits in Compose state and appears as a dismissible notice above OwnerApp. OwnerApp
 * resolves the session (CHECKING, LOGGED_OUT, LOGGED_IN) and switches between a spinner,
 * LoginScreen and LoggedIn. LoggedIn owns a Tilanne that runs only while the activity is started
 * and reports expiry back through onLogout; TraccarScreen embeds the web panel and sends links to
 * other hosts out of the app.
 */
package fi.teltano

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import fi.teltano.yhteinen.SeurantaTeema
import fi.teltano.yhteinen.UpdateCheck
import fi.teltano.yhteinen.Varit
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class MainActivity : ComponentActivity() {

    /**
     * Built lazily on first access, which happens during the first composition of OwnerApp; that
     * single instance is then passed to every screen below.
     */
    private val api by lazy {
        val http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
        // The lambda reads from the shared WebView CookieManager, so it returns whatever cookie is
        // stored for this host, or null when none is stored.
        TraccarApi("https://seuranta.example", http) {
            CookieManager.getInstance().getCookie("https://seuranta.example")
        }
    }

    /** Päivitystarkistuksen palauttama versio, tai null. */
    private var update by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // From here on, content draws under the system bars, which is why the update notice below
        // adds statusBarsPadding.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        Push.luoKanava(this)
        // Sovelluksen käynnistyessä palautetaan jaon tila ja jatketaan keskeytynyttä jakoa.
        OmaJako.alusta(this)
        // Both calls run on every onCreate, so they also run when the activity is recreated after
        // a configuration change, not only on a cold start.
        OmaJako(this).jatka()
        setContent {
            SeurantaTeema(false) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    OwnerApp(api)
                    // The notice shows only while update holds a version. Dismissing sets it to
                    // null, and since this is plain activity state, it comes back after recreation
                    // only if checkForUpdate finds a version again.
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
        // Runs after setContent, so the later write to update recomposes content that is already
        // set.
        checkForUpdate()
    }

    private fun checkForUpdate() {
        // In this build variant, update stays null and no notice can ever appear.
        if (BuildConfig.KAUPPA) return // ei tarkistusta kauppakäännöksessä
        lifecycleScope.launch {
            // The fetch runs on the IO dispatcher and is assigned back on lifecycleScope's main
            // thread. If the activity is destroyed first, lifecycleScope cancels the fetch and
            // update keeps its old value.
            update = withContext(Dispatchers.IO) {
                val http = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build()
                // This builds a separate client with the same 15 s timeouts. It sends the host,
                // UPDATE_APP and the running VERSION_NAME, and a null result leaves the notice
                // hidden.
                UpdateCheck.fetch(http, "https://seuranta.example", UPDATE_APP, BuildConfig.VERSION_NAME)
            }
        }
    }

    fun openUpdate() {
        try {
            // APK_PATH is concatenated straight onto the host string, so it must begin with a
            // slash.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://seuranta.example$APK_PATH")))
        } catch (_: ActivityNotFoundException) {
            // ei selainta
        }
    }

    override fun onPause() {
        super.onPause()
        // Flushing on pause writes in-memory cookies to storage, so the session cookie read by the
        // API lambda and the WebView survives if the process is killed in the background.
        CookieManager.getInstance().flush()
    }

    private companion object {
        private const val UPDATE_APP = "teltano"
        private const val APK_PATH = "/lataa/teltano.apk"
    }
}


/**
 * Omistajan sovelluksen juuri: kirjautumisen tarkistus, kirjautumisnäkymä tai kirjautuneen näkymä.
 */
@Composable
fun OwnerApp(api: TraccarApi) {
    val context = LocalContext.current
    // session is saved across recreation but user is not. After a rotation in LOGGED_IN, user is
    // null again and the effect below refetches it.
    var session by rememberSaveable { mutableStateOf(Session.CHECKING) }
    var user by remember { mutableStateOf<TraccarApi.User?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on session, so this reruns on every session change, including the ones made by the
    // logout callback.
    LaunchedEffect(session) {
        // Haetaan kirjautunut käyttäjä, ellei sitä vielä tiedetä.
        if (session != Session.LOGGED_OUT && user == null) {
            try {
                // Ellei nykyinen istunto anna käyttäjää, yritetään hiljaista kirjautumista.
                user = api.currentUser() ?: hiljainenKirjautuminen(context, api)
                // Only CHECKING is resolved here. If session is already LOGGED_IN, for example
                // restored after recreation, a null user leaves it unchanged.
                if (session == Session.CHECKING) {
                    session = if (user != null) Session.LOGGED_IN else Session.LOGGED_OUT
                }
            } catch (e: CancellationException) {
                // This must be rethrown before the broad catches, so that leaving composition or
                // changing session stops the effect instead of counting as a failed request.
                throw e
            } catch (e: KamerapostiApi.Virhe) {
                // Vain 401 tarkoittaa, ettei istunto enää kelpaa; muuten tila päätellään evästeestä.
                if (e.koodi == 401 && session == Session.CHECKING) {
                    session = Session.LOGGED_OUT
                } else if (session == Session.CHECKING) {
                    // A stored cookie for the web panel host counts as logged in. For example, a
                    // network timeout with a stored cookie gives LOGGED_IN while user is still
                    // null.
                    val loggedIn = CookieManager.getInstance().getCookie("https://kartta.example") != null
                    session = if (loggedIn) Session.LOGGED_IN else Session.LOGGED_OUT
                }
            } catch (e: Exception) {
                // Muissa virheissä tila päätellään evästeestä.
                if (session == Session.CHECKING) {
                    val loggedIn = CookieManager.getInstance().getCookie("https://kartta.example") != null
                    session = if (loggedIn) Session.LOGGED_IN else Session.LOGGED_OUT
                }
            }
        }
    }
    // Passed to LoginScreen. user is set together with session, so the effect rerun for LOGGED_IN
    // finds a user and skips fetching.
    val loggedIn: (TraccarApi.User) -> Unit = {
        user = it
        session = Session.LOGGED_IN
    }

    when (session) {
        Session.CHECKING ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        Session.LOGGED_OUT -> LoginScreen(api, loggedIn)
        // Logout runs in OwnerApp's scope, so it is not cancelled when LoggedIn leaves composition
        // after session changes. It receives setters for user and session rather than the state
        // itself.
        Session.LOGGED_IN -> LoggedIn(api, user, onLogout = { scope.launch { logoutOwnerApp(context, api, { user = it }, { session = it }) } })
    }
}

@Composable
private fun LoggedIn(api: TraccarApi, user: TraccarApi.User?, onLogout: () -> Unit) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // Remembered without keys, so there is one Tilanne per LoggedIn composition, rebuilt after
    // recreation. Its client allows 30 s reads, double the other clients.
    val tila = remember {
        Tilanne(
            api = api,
            client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build(),
            // Istunnon vanhentuessa yritetään hiljaista uudelleenkirjautumista; 401 tarkoittaa,
            // ettei se onnistu.
            uusiIstunto = {
                try {
                    // Returns true when silent login yields a user. A 401 maps to false, meaning
                    // the session cannot be renewed; other Virhe codes and other exceptions
                    // propagate to Tilanne.
                    hiljainenKirjautuminen(appContext, api) != null
                } catch (e: KamerapostiApi.Virhe) {
                    if (e.koodi != 401) throw e
                    false
                }
            },
        )
    }
    val scope = rememberCoroutineScope()
    var addingDevice by rememberSaveable { mutableStateOf(false) }
    var openTraccar by rememberSaveable { mutableStateOf(false) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Tilannetta seurataan vain näkymän ollessa vähintään käynnistetty.
    LaunchedEffect(tila) {
        // repeatOnLifecycle cancels tila.run when the lifecycle drops below STARTED and calls it
        // again from the start on return.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { tila.run() }
    }
    val expired by tila.sessionExpired.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) {
        try {
            // Keyed on Unit, so registration runs once per LoggedIn composition, which includes
            // again after recreation.
            Push.rekisteroi(context, api)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Push-rekisteröinnin virheet ohitetaan.
        }
    }
    LaunchedEffect(expired) {
        // Because the effect is keyed on expired, logout fires once for each change to true.
        // onLogout launches in OwnerApp's scope, so it survives this composable leaving.
        if (expired) onLogout()
    }

    Box(contentAlignment = Alignment.TopStart) {
        KarttaKoti(
            api = api,
            tila = tila,
            asiakas = user,
            onAddDevice = { addingDevice = true },
            onOpenTraccar = { openTraccar = true },
            onLogout = onLogout,
        )
        // Enabled only while the add-device screen is open; back then closes it, and at other
        // times this handler is disabled.
        BackHandler(enabled = addingDevice) { addingDevice = false }
        if (addingDevice) {
            AddDeviceScreen(api) {
                addingDevice = false
                // refreshTilanne runs in LoggedIn's scope and is cancelled if LoggedIn leaves
                // composition.
                scope.launch { refreshTilanne(tila) }
            }
        }
        if (openTraccar) {
            // Drawn last in the Box, so the panel covers the map and any open add-device screen.
            TraccarScreen(onClose = { openTraccar = false })
        }
    }
}

/**
 * Traccar-verkkopaneeli upotettuna WebViewiin. Palvelimen ulkopuoliset linkit avataan
 * oletusselaimessa.
 */
@Composable
private fun TraccarScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    var loadError by remember { mutableStateOf<String?>(null) }
    // One WebView per TraccarScreen composition. Its error callback writes loadError, and
    // onPageStarted passes null, so every new load clears the overlay.
    val view = remember { createTraccarView(context) { loadError = it } }
    // The view is destroyed when the screen closes and must not be touched afterwards; opening the
    // screen again builds a new one.
    DisposableEffect(Unit) { onDispose { view.destroy() } }
    // Takaisin-nappi selaa ensin Traccar-paneelissa taaksepäin ja vasta sitten sulkee koko näkymän.
    BackHandler { if (view.canGoBack()) view.goBack() else onClose() }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("GPS-laitteet") },
            actions = { TextButton(onClick = onClose) { Text("Takaisin") } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Varit.metsa, titleContentColor = Color.White))
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // factory returns the remembered view, so recomposition reuses the same WebView and
            // its history.
            AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
            loadError?.let {
                Column(Modifier.align(Alignment.Center)) {
                    Text(text = it, color = Varit.oranssi)
                    // reload repeats the current page, whose onPageStarted clears the message
                    // before any new error replaces it.
                    TextButton(onClick = { view.reload() }) { Text("Yritä uudelleen") }
                }
            }
        }
    }
}

private fun createTraccarView(
    context: Context,
    onError: (String?) -> Unit,
): WebView = WebView(context).apply {
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    // Cookies set by the panel go into the same CookieManager store that TraccarApi's lambda reads
    // and onPause flushes.
    CookieManager.getInstance().setAcceptCookie(true)
    // Only the host is compared, so any path or scheme on this host stays inside the WebView.
    val sisainen = Uri.parse("https://kartta.example").host
    webChromeClient = WebChromeClient()
    webViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) { onError(null) }
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame failures are reported; a failed image or script leaves the page
            // visible with no message.
            if (request.isForMainFrame) onError("Karttaa ei saatu ladattua (${error.description}).")
        }
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
            if (request.isForMainFrame) onError("Karttaa ei saatu ladattua. Yritä hetken päästä uudelleen.")
        }
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // false lets the WebView load the link itself and true marks it handled. A URL without
            // a host, such as mailto, has a null host and therefore goes to an outside app.
            if (request.url.host == sisainen) return false
            // Ulkoinen linkki avataan muualla; puuttuva vastaanottaja ei kaada sovellusta.
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
            } catch (_: ActivityNotFoundException) {
                // Ei sovellusta linkin avaamiseen: ohitetaan.
            }
            return true
        }
    }
    // Loading starts when the view is created, before AndroidView attaches it.
    loadUrl("https://kartta.example/")
}
