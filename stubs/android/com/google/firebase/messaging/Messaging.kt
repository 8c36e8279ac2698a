// Stand-in for Firebase Cloud Messaging (a service that commands devices; its token needs Google Play
// services): a stable token generated per install and kept in shared preferences, new after deleteToken;
// the service that receives messages, and the message with its notification part.
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("firebase-messaging-stand-in", Context.MODE_PRIVATE)

    val token: Task<String>
        get() = Tasks.forResult(prefs.getString(TOKEN, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(TOKEN, it).apply() })

    fun deleteToken(): Task<Void> {
        prefs.edit().remove(TOKEN).apply()
        return Tasks.forResult(null)
    }

    companion object {
        private const val TOKEN = "token"

        fun getInstance() = FirebaseMessaging(FirebaseApp.instance.applicationContext)
    }
}

class RemoteMessage(val messageId: String?, val notification: Notification?) {
    class Notification(val title: String?, val body: String?)
}

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
