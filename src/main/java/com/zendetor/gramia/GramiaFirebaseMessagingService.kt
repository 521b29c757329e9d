/*
 * Saves refreshed FCM tokens under gramia_fcm/registration_token and turns each incoming message
 * into a high-priority notification that opens the app. Title and body come first from the
 * notification payload and then from the data map. A message with no body is dropped. App-update
 * messages that carry a version code get a stable notification ID and record that code in
 * gramia_app_updates. Other messages get a time-derived ID.
 */
package com.zendetor.gramia

import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Stores refreshed FCM tokens and shows incoming messages as native notifications. */
class GramiaFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token is only stored here; this method makes no network call.
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(TOKEN_KEY, token).apply()
        Log.i(TAG, "FCM token refreshed")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val title = message.notification?.title ?: message.data["title"] ?: "Gramia"
        val body = message.notification?.body ?: message.data["body"] ?: return
        val isAppUpdate = message.data["type"]?.equals("app_update", ignoreCase = true) == true ||
            message.data["open_app_update"] == "true"
        val updateVersionCode = message.data["version_code"]?.toLongOrNull()
        // Hashing "app-update-<code>" gives the same ID for repeated pushes of one version, so a
        // later push replaces the earlier notification instead of stacking.
        val notificationId = if (isAppUpdate && updateVersionCode != null) {
            getSharedPreferences("gramia_app_updates", Context.MODE_PRIVATE)
                .edit()
                .putLong("last_notified_version_code", updateVersionCode)
                .apply()
            "app-update-$updateVersionCode".hashCode()
        } else {
            // Truncating the millisecond clock to Int gives most messages distinct IDs, so
            // ordinary notifications stack.
            System.currentTimeMillis().toInt()
        }
        NotificationUtils.ensureNotificationChannel(this)
        val pendingIntent = NotificationUtils.buildLaunchAppPendingIntent(
            this,
            notificationId,
            isAppUpdate,
        )
        val notification = NotificationCompat.Builder(this, "easiwrap_channel")
            .setSmallIcon(R.drawable.ic_notification_ee)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // When notification permission has not been granted, notify can throw SecurityException;
        // catching it keeps message handling from crashing.
        try {
            NotificationManagerCompat.from(this).notify(notificationId, notification)
        } catch (error: SecurityException) {
            Log.w(TAG, "Notification permission is unavailable", error)
        }
    }

    companion object {
        private const val TAG = "GramiaFCM"
        const val PREFS_NAME = "gramia_fcm"
        const val TOKEN_KEY = "registration_token"
    }
}
