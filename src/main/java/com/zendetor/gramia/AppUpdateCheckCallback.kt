/*
 * Handles the reply to an app update check on OkHttp's callback thread and decides whether to
 * prompt the user. It clears the activity's in-flight flag on every outcome. It then stops quietly
 * on an HTTP error, a blank or invalid body, or a JSON status other than 1. A newer version is
 * throttled per version code through SharedPreferences, packed into a NativeUpdatePolicy, and
 * handed to the activity's Play Store update coordinator on the UI thread. A forced (user-started)
 * check skips the throttle and shows an up-to-date toast when nothing newer exists.
 */
package com.zendetor.gramia

import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class AppUpdateCheckCallback(
    private val activity: MainActivity,
    private val currentVersionCode: Long,
    private val force: Boolean,
    private val prefs: SharedPreferences,
    private val currentVersionName: String
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.appUpdateCheckInFlight = false
        Log.w("AppUpdate", "Update check failed: ${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        // The use block closes the response on every path, including each early return below.
        response.use { r ->
            activity.appUpdateCheckInFlight = false

            if (!r.isSuccessful) {
                Log.w("AppUpdate", "Update check HTTP ${r.code}")
                return
            }

            val body = r.body?.string().orEmpty()
            if (body.isBlank()) return

            val json = try {
                JSONObject(body)
            } catch (e: Exception) {
                Log.w("AppUpdate", "Invalid update JSON: ${e.message}")
                return
            }

            val status = json.optInt("status", 0)
            if (status != 1) return

            // A missing latest_version_code falls back to the current code, so the strict
            // comparison below fails and no prompt appears.
            val latestVersionCode = json.optLong("latest_version_code", currentVersionCode)
            val latestVersionName = json.optString("latest_version_name", "")
            val latestPackageUrl = json.optString("package_url", "")
            val playStoreUrl = json.optString("play_store_url", "")
            val forceUpdate = json.optBoolean("force_update", false)
            val minimumSupportedVersionCode = json.optLong("min_supported_version_code", 0L)
            // Priority is clamped to 0..5; for example a server value of 9 becomes 5 and -2
            // becomes 0.
            val updatePriority = json.optInt("update_priority", 0).coerceIn(0, 5)
            val updateAvailable = json.optBoolean("update_available", false)

            // Both the server flag and a strictly higher code are required, so update_available
            // true with an equal code is treated as up to date.
            val shouldConsider = updateAvailable && latestVersionCode > currentVersionCode
            if (!shouldConsider) {
                if (force) {
                    // The toast must be posted to the main thread because this callback runs on
                    // OkHttp's thread.
                    activity.runOnUiThread {
                        Toast.makeText(activity, "Gramia is up to date.", Toast.LENGTH_SHORT).show()
                    }
                }
                return
            }

            // Skip re-prompting for the same version within the prompt interval
            val lastPromptedVersionCode = prefs.getLong("last_prompted_version_code", -1L)
            val lastPromptedAt = prefs.getLong("last_prompted_at", 0L)
            val now = System.currentTimeMillis()

            // For example, if 42 was last prompted at time t and 42 is offered again before t plus
            // updatePromptIntervalMs, nothing is shown; forced checks and force_update bypass
            // this.
            if (!force && !forceUpdate && lastPromptedVersionCode == latestVersionCode) {
                if (now - lastPromptedAt < activity.updatePromptIntervalMs) return
            }

            val title = json.optString("title", "Update available")
            val message = json.optString(
                "message",
                "A new version is available. Current: $currentVersionName, latest: $latestVersionName"
            )
            val releaseNotes = json.optString("release_notes", "")
            // Install is mandatory when the server demands it or the app is below a positive
            // minimum; for example, current 10 with minimum 12 forces it, and a minimum of 0 turns
            // the check off.
            val mustForceInstall = forceUpdate ||
                (minimumSupportedVersionCode > 0L && currentVersionCode < minimumSupportedVersionCode)

            val updatePolicy = NativeUpdatePolicy(
                latestVersionCode = latestVersionCode,
                latestVersionName = latestVersionName,
                minimumSupportedVersionCode = minimumSupportedVersionCode,
                priority = updatePriority,
                title = title,
                message = message,
                releaseNotes = releaseNotes,
                playStoreUrl = playStoreUrl,
                fallbackPackageUrl = latestPackageUrl,
                forceUpdate = mustForceInstall
            )

            // The prompt is recorded before hand-off, so background checks for the same version
            // stay suppressed for the interval.
            prefs.edit()
                .putLong("last_prompted_version_code", latestVersionCode)
                .putLong("last_prompted_at", System.currentTimeMillis())
                .apply()

            activity.runOnUiThread { activity.playStoreUpdateCoordinator.check(updatePolicy, force) }
        }
    }

}
