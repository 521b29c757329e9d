// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service whose
// onNewToken and onMessageReceived the app overrides. Nothing here talks to Google's servers.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
