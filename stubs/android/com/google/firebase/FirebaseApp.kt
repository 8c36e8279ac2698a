// Stand-in for Firebase Cloud Messaging (a service that commands devices; its token needs Google Play
// services): the app is initialised when its google_app_id resource is there.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var oletus: FirebaseApp? = null

        internal val instance get() = checkNotNull(oletus) { "Default FirebaseApp is not initialized in this process" }

        fun getApps(context: Context): List<FirebaseApp> {
            val app = context.applicationContext
            oletus?.takeIf { it.applicationContext === app }?.let { return listOf(it) }
            val id = app.resources.getIdentifier("google_app_id", "string", app.packageName)
            if (id == 0 || app.getString(id).isBlank()) return emptyList()
            return listOf(FirebaseApp(app).also { oletus = it })
        }
    }
}
