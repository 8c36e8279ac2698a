/*
 * Calls SeurantaPush's messaging callbacks directly on a service that Robolectric created, then
 * reads the effects back through Robolectric shadows: the notifications posted, and the "push"
 * shared preferences that a new token clears.
 */
package fi.teltano

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SeurantaPushTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val palvelu = Robolectric.buildService(SeurantaPush::class.java).create().get()

    @Test
    fun aMessageWithANotificationPartIsShownOnTheAlertChannel() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // This message has no notification part, and single() below would fail if it had produced
        // a notification too.
        palvelu.onMessageReceived(RemoteMessage("m2", null))
        palvelu.onMessageReceived(RemoteMessage("m1", RemoteMessage.Notification(null, "Musti tuli alueelle Pelto")))
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(Push.KANAVA, n.channelId)
        // The notification part's title is null, yet the shown title is Teltano, so the service
        // supplies a title of its own.
        assertEquals("Teltano", shadowOf(n).contentTitle)
        assertEquals("Musti tuli alueelle Pelto", shadowOf(n).contentText)
    }

    @Test
    fun aNewTokenForgetsTheStoredOne() {
        val prefs = app.getSharedPreferences("push", Context.MODE_PRIVATE)
        prefs.edit { putString("rekisteroity", "vanha") }
        palvelu.onNewToken("uusi")
        assertNull(prefs.getString("rekisteroity", null))
    }
}
