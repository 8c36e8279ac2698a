/*
 * Receives FCM messages and shows each one that has a notification payload as a high-priority
 * system notification on the alert channel, opening MainActivity when tapped. When the token
 * changes, it clears the stored token through Push so that it is registered again.
 */
package fi.teltano

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Vastaanottaa FCM-viestit ja näyttää ne ilmoituksina. */
class SeurantaPush : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Push.tunnisteVaihtui(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Messages without a notification payload, such as data-only messages, are ignored.
        val ilmoitus = message.notification ?: return
        if (!Push.ilmoituslupa(this)) return
        Push.luoKanava(this)
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, which is updated each time.
        val avaa = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(this, Push.KANAVA)
            .setSmallIcon(fi.teltano.yhteinen.R.drawable.ic_stat_tutka)
            .setContentTitle(ilmoitus.title ?: "Teltano")
            .setContentText(ilmoitus.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(ilmoitus.body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(avaa)
            .build()
        try {
            // The id is the hash of the message id, so a repeated message id replaces its earlier
            // notification. When there is no message id, the current nanoTime string is hashed
            // instead.
            NotificationManagerCompat.from(this)
                .notify((message.messageId ?: System.nanoTime().toString()).hashCode(), n)
        } catch (_: SecurityException) {
            // Ilmoituslupa puuttuu; ilmoitus jätetään näyttämättä.
        }
    }
}
