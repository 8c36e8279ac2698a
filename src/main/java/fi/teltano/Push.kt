/*
 * Sets up push notifications for area alerts: it checks that Firebase is initialised, creates the
 * alert notification channel, checks notification permission and registers or removes this
 * device's FCM token with the Traccar API. rekisteroi fetches the token, sends it to the server
 * and only then stores it in private shared preferences under a single key. poista reads that
 * stored value to unregister it, then always clears the key and deletes the Firebase token.
 * Firebase's task callbacks are turned into suspending calls with suspendCancellableCoroutine.
 */
package fi.teltano

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Aluehälytysten push-ilmoitukset: FCM-tunnisteen rekisteröinti Traccariin ja ilmoituskanava.
 */
object Push {
    /**
     * Channel id used both by luoKanava and by the notification builder in SeurantaPush, so the
     * two must stay equal.
     */
    const val KANAVA = "aluehalytykset"
    private const val PREFS = "push"
    private const val REKISTEROITY = "rekisteroity"

    /** Onko Firebase alustettu tähän buildiin. */
    fun saatavilla(context: Context): Boolean = FirebaseApp.getApps(context).isNotEmpty()

    fun luoKanava(context: Context) {
        val kanava = NotificationChannel(
            KANAVA,
            "Aluehälytykset",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply { description = "Laite tuli alueelle tai poistui alueelta" }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(kanava)
    }

    /** Android 13:sta alkaen ilmoitusten näyttäminen vaatii POST_NOTIFICATIONS-luvan. */
    fun ilmoituslupa(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * A failed task resumes with null rather than throwing, so rekisteroi simply returns. The
     * isActive check keeps a late callback from resuming an already cancelled coroutine.
     */
    private suspend fun token(): String? = suspendCancellableCoroutine { cont ->
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (cont.isActive) cont.resume(if (task.isSuccessful) task.result else null)
        }
    }

    /** Rekisteröi laitteen FCM-tunnisteen Traccariin ja tallentaa sen. */
    suspend fun rekisteroi(context: Context, api: TraccarApi) {
        // Returns before touching FirebaseMessaging when no Firebase app exists in this build.
        if (!saatavilla(context)) return
        val tunniste = token() ?: return
        api.addNotificationToken(tunniste)
        // Reached only if addNotificationToken returned normally, so a failed server call leaves
        // nothing stored.
        prefs(context).edit { putString(REKISTEROITY, tunniste) }
    }

    /** Poistaa tallennetun tunnisteen Traccarista ja Firebasesta. */
    suspend fun poista(context: Context, api: TraccarApi) {
        // Null when nothing was registered or the token was cleared by tunnisteVaihtui, in which
        // case no server call is made.
        val vanha = prefs(context).getString(REKISTEROITY, null)
        try {
            vanha?.let { api.removeNotificationToken(it) }
        } finally {
            // Paikallinen tieto ja Firebasen tunniste poistetaan, vaikka palvelinkutsu epäonnistuisi.
            prefs(context).edit { remove(REKISTEROITY) }
            if (saatavilla(context)) poistaTunniste()
        }
    }

    /** Poistaa laitteen FCM-tunnisteen Firebasesta. */
    private suspend fun poistaTunniste(): Unit = suspendCancellableCoroutine { cont ->
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener {
            if (cont.isActive) cont.resume(Unit)
        }
    }

    /** Kutsutaan palvelun `onNewToken`:sta; unohtaa tallennetun tunnisteen. */
    internal fun tunnisteVaihtui(context: Context) {
        // Only the local record is dropped; the server still holds the old token, and the next
        // rekisteroi call stores the new one.
        prefs(context).edit { remove(REKISTEROITY) }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
