/*
 * Runs one poll of the portal's notifications endpoint per start. It takes the account from the
 * start intent or from the stored polling details and sends that account's since marker. On an
 * accepted answer it posts each returned item and saves the largest id as the new marker. The
 * request is enqueued on OkHttp's threads, so onStartCommand returns at once, and each callback
 * calls stopSelf(startId) whichever way the call ends.
 */
package com.zendetor.gramia

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Fetches the account's portal notifications newer than the last one shown, shows each as a
 * native notification, keeps the newest id and stops itself.
 */
class NotificationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val stored = NotificationPollingScheduler.storedContext(this)
        // A non-blank extra wins over the stored account, but user and api_token below always come
        // from the stored details, whatever account the extra names.
        val institutionUserId = intent?.getStringExtra("institution_user_id")?.takeIf { it.isNotBlank() }
            ?: stored?.institutionUserId
        if (institutionUserId.isNullOrBlank()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val prefs = getSharedPreferences(NotificationPollingScheduler.PREFS_NAME, Context.MODE_PRIVATE)
        // Each account has its own marker, so polling one account never moves another's since
        // value; a stored 42 sends since=42, and no stored value sends since=0.
        val lastShownKey = "last_notification_id_$institutionUserId"
        val url = "${ApiConfig.BASE_URL}/notifications".toHttpUrl().newBuilder()
            .addQueryParameter("institution_user", institutionUserId)
            .addQueryParameter("user", stored?.userId.orEmpty())
            .addQueryParameter("api_token", stored?.apiToken.orEmpty())
            .addQueryParameter("since", prefs.getLong(lastShownKey, 0L).toString())
            .build()
        OkHttpClient.Builder().build().newCall(Request.Builder().url(url).get().build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "Notification poll failed", e)
                // stopSelf(startId) stops the service only if no later start has arrived since
                // this one.
                stopSelf(startId)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    val json = try {
                        // An unreadable body becomes an empty object, whose missing status reads
                        // as 0 and so takes the refused branch.
                        JSONObject(r.body?.string().orEmpty())
                    } catch (_: Exception) {
                        JSONObject()
                    }
                    if (!r.isSuccessful || json.optInt("status", 0) != 1) {
                        Log.w(TAG, "Notification poll refused (HTTP ${r.code}): ${json.optString("message")}")
                    } else {
                        val newest = showNotifications(json)
                        // An empty or missing list returns 0, which leaves the old marker in
                        // place.
                        if (newest > 0L) prefs.edit().putLong(lastShownKey, newest).apply()
                    }
                }
                stopSelf(startId)
            }
        })
        // A killed service is not restarted; the next alarm starts a fresh poll.
        return START_NOT_STICKY
    }

    /** Returns the largest id shown, 0 when there was none. */
    private fun showNotifications(json: JSONObject): Long {
        val items = json.optJSONArray("notifications") ?: return 0L
        NotificationUtils.ensureNotificationChannel(this)
        var newest = 0L
        for (i in 0 until items.length()) {
            // Entries that are not JSON objects are skipped.
            val item = items.optJSONObject(i) ?: continue
            // The id is both the notification id under tag portal and the tap intent's request
            // code; entries without one all read as 0 and replace each other.
            val id = item.optLong("id", 0L)
            val message = item.optString("message", "")
            // This channel id must match the one NotificationUtils creates just above.
            val notification = NotificationCompat.Builder(this, "easiwrap_channel")
                .setSmallIcon(R.drawable.ic_notification_ee)
                .setContentTitle(item.optString("title", "Gramia"))
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(NotificationUtils.buildLaunchAppPendingIntent(this, id.toInt()))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            try {
                // Posting with the same tag and id replaces an earlier notification rather than
                // adding one.
                NotificationManagerCompat.from(this).notify("portal", id.toInt(), notification)
            } catch (error: SecurityException) {
                Log.w(TAG, "Notification permission is unavailable", error)
            }
            // The id counts toward the marker even when posting was refused, so that item is not
            // fetched again.
            newest = maxOf(newest, id)
        }
        return newest
    }

    companion object {
        private const val TAG = "GramiaNotifications"
    }
}
