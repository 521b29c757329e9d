/*
 * Creates the single high-importance channel the app's notifications post to, and builds the
 * PendingIntent that brings MainActivity forward when one of them is tapped.
 */
package com.zendetor.gramia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** The notification channel every builder posts to, and the tap intent that opens the app. */
object NotificationUtils {
    private const val CHANNEL_ID = "easiwrap_channel"

    fun ensureNotificationChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, "Gramia", NotificationManager.IMPORTANCE_HIGH)
        // Creating a channel whose id already exists keeps the existing one, so this can run
        // before every post.
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /** MainActivity.shouldOpenAppUpdate reads the "open_app_update" extra. */
    fun buildLaunchAppPendingIntent(
        context: Context,
        requestCode: Int,
        openAppUpdate: Boolean = false
    ): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // With these flags, a MainActivity already on top receives the intent through
            // onNewIntent instead of a second copy starting.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (openAppUpdate) putExtra("open_app_update", true)
        }
        // FLAG_UPDATE_CURRENT makes a later call with the same request code overwrite the earlier
        // intent's extras, so taps that must differ need distinct codes.
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
