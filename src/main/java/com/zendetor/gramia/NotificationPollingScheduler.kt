/*
 * Stores one account's polling details in private preferences and arms an inexact repeating
 * wake-up alarm that starts NotificationService about every fifteen minutes. schedule writes the
 * details before it arms the alarm, restore reads them back and arms it again, and cancel disarms
 * the alarm and wipes the whole preferences file. NotificationService reads the same file through
 * storedContext and keeps its per-account last-shown markers there, so cancel resets those markers
 * too.
 */
package com.zendetor.gramia

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/** Keeps the polled account and repeats a NotificationService start with AlarmManager. */
object NotificationPollingScheduler {
    const val PREFS_NAME = "gramia_notification_polling"
    private const val POLL_INTERVAL_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES

    class PollingContext(val userId: String, val institutionUserId: String, val apiToken: String)

    fun schedule(context: Context, institutionUserId: String, userId: String, apiToken: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("institution_user_id", institutionUserId)
            .putString("user_id", userId)
            .putString("api_token", apiToken)
            .apply()
        /**
         * Arming with an equal PendingIntent replaces the earlier alarm rather than adding a
         * second one, and the first run comes one full interval after now.
         */
        context.getSystemService(AlarmManager::class.java).setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + POLL_INTERVAL_MS,
            POLL_INTERVAL_MS,
            pollIntent(context)
        )
    }

    /** The stored account, scheduled again; null when polling was never scheduled or was cancelled. */
    fun restore(context: Context): PollingContext? {
        val stored = storedContext(context) ?: return null
        schedule(context, stored.institutionUserId, stored.userId, stored.apiToken)
        return stored
    }

    fun cancel(context: Context) {
        context.getSystemService(AlarmManager::class.java).cancel(pollIntent(context))
        // clear() also drops the last_notification_id_ keys that NotificationService writes here,
        // so polling scheduled later asks from since=0 again.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }

    internal fun storedContext(context: Context): PollingContext? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only a missing institution user id counts as not scheduled; a missing user id or token
        // comes back as an empty string.
        val institutionUserId = prefs.getString("institution_user_id", null) ?: return null
        return PollingContext(
            userId = prefs.getString("user_id", "").orEmpty(),
            institutionUserId = institutionUserId,
            apiToken = prefs.getString("api_token", "").orEmpty()
        )
    }

    /**
     * Request code 0 and the same Intent give a PendingIntent equal to the scheduled one, which is
     * how cancel finds the alarm.
     */
    private fun pollIntent(context: Context): PendingIntent = PendingIntent.getService(
        context,
        0,
        Intent(context, NotificationService::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}
