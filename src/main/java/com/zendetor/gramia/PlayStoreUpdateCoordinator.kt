/*
 * Offers app updates in one of two ways, chosen by which package installed the app. If the Play
 * Store installed it, updates go through Google Play's in-app update API, with a choice between an
 * immediate flow and a flexible one. Otherwise a dialog opens a download link taken from a
 * NativeUpdatePolicy. check() stores the policy and the user-initiated flag that later
 * asynchronous callbacks read, then either queries Play or goes straight to the link dialog.
 * Flexible downloads report back through the install listener, which prompts a restart;
 * resumeInterruptedUpdate() picks up flows left running, and close() unregisters that listener.
 * The coordinator registers an activity-result launcher while it is being built, so it must be
 * created before the activity reaches STARTED.
 */
package com.zendetor.gramia

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

class PlayStoreUpdateCoordinator(
    private val activity: ComponentActivity,
    private val currentVersionCode: () -> Long
) {
    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
    /**
     * The callback reads userInitiatedCheck when the result arrives, so it uses the flag from the
     * latest check(). A flow restarted by resumeInterruptedUpdate() reuses whatever the last check
     * set.
     */
    private val updateLauncher: ActivityResultLauncher<IntentSenderRequest> =
        activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) {
                Log.w(TAG, "Play update flow ended with result ${result.resultCode}")
                if (userInitiatedCheck) {
                    Toast.makeText(activity, "The app update was not installed.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    /**
     * This listener is registered only for flexible flows. DOWNLOADED leads to the restart prompt,
     * FAILED is only logged, and every other status is ignored.
     */
    private val installListener = InstallStateUpdatedListener { state ->
        when (state.installStatus()) {
            InstallStatus.DOWNLOADED -> promptToRestart()
            InstallStatus.FAILED -> Log.w(TAG, "Flexible Play update failed: ${state.installErrorCode()}")
            else -> Unit
        }
    }

    /**
     * Prevents double registration and lets close() run any number of times.
     */
    private var listenerRegistered = false
    /**
     * Kept so that startPlayFlow's failure path, which has no policy argument, can still show the
     * store listing. It stays null until the first check(), so a failed resumed flow shows nothing
     * before then.
     */
    private var activePolicy: NativeUpdatePolicy? = null
    private var userInitiatedCheck = false

    fun check(policy: NativeUpdatePolicy, userInitiated: Boolean) {
        activePolicy = policy
        userInitiatedCheck = userInitiated

        if (!isInstalledFromPlayStore()) {
            showNonPlayFallback(policy, userInitiated)
            return
        }

        // A failed Play query is handled like an install from outside Play, using the policy's own
        // URLs.
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { info ->
                handlePlayUpdateInfo(info, policy, userInitiated)
            }
            .addOnFailureListener { error ->
                Log.w(TAG, "Unable to query Google Play update state", error)
                showNonPlayFallback(policy, userInitiated)
            }
    }

    /**
     * DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS marks an immediate update that was started and then
     * interrupted, so it is restarted as IMMEDIATE. A failed query here is dropped without
     * logging.
     */
    fun resumeInterruptedUpdate() {
        if (!isInstalledFromPlayStore()) return
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                startPlayFlow(info, AppUpdateType.IMMEDIATE)
            } else if (info.installStatus() == InstallStatus.DOWNLOADED) {
                promptToRestart()
            }
        }
    }

    fun close() {
        if (listenerRegistered) {
            appUpdateManager.unregisterListener(installListener)
            listenerRegistered = false
        }
    }

    private fun handlePlayUpdateInfo(
        info: AppUpdateInfo,
        policy: NativeUpdatePolicy,
        userInitiated: Boolean
    ) {
        // Play answers asynchronously and may land after the activity has started finishing,
        // when a dialog can no longer be attached.
        if (activity.isFinishing || activity.isDestroyed) return
        // An update that has already downloaded takes precedence over offering a new one.
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            promptToRestart()
            return
        }

        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
            // Play reports no installable update, but the policy names a newer version code, so
            // the user is sent to the store listing instead. forceUpdate alone, as off Play, never
            // prompts an up-to-date install.
            if (policy.latestVersionCode > currentVersionCode()) {
                showPlayListingFallback(policy)
            } else if (userInitiated) {
                Toast.makeText(activity, "Gramia is up to date.", Toast.LENGTH_SHORT).show()
            }
            return
        }

        // Any of the three conditions forces IMMEDIATE. For example, policy priority 2 with Play
        // priority 4 gives IMMEDIATE, and 3 with 3 gives FLEXIBLE unless forceUpdate is set.
        var updateType = if (policy.forceUpdate || policy.priority >= IMMEDIATE_PRIORITY || info.updatePriority() >= IMMEDIATE_PRIORITY) {
            AppUpdateType.IMMEDIATE
        } else {
            AppUpdateType.FLEXIBLE
        }
        // If the chosen type is not allowed, FLEXIBLE is tried first and then IMMEDIATE. A forced
        // update can therefore run as a flexible flow. If neither type is allowed, the user is
        // sent to the store listing instead.
        if (!info.isUpdateTypeAllowed(updateType)) {
            updateType = when {
                info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> AppUpdateType.FLEXIBLE
                info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) -> AppUpdateType.IMMEDIATE
                else -> {
                    showPlayListingFallback(policy)
                    return
                }
            }
        }

        // Example: message "" and notes "Fixes" give "A new Gramia version is
        // available.\n\nFixes".
        val details = buildString {
            append(policy.message.ifBlank { "A new Gramia version is available." })
            if (policy.releaseNotes.isNotBlank()) {
                append("\n\n")
                append(policy.releaseNotes)
            }
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle(policy.title.ifBlank { "Update Gramia" })
            .setMessage(details)
            .setPositiveButton("Update now") { dialog, _ ->
                dialog.dismiss()
                startPlayFlow(info, updateType)
            }
        // A forced dialog cannot be cancelled and has no Later button, so Update now is its only
        // exit.
        if (policy.forceUpdate) {
            dialog.setCancelable(false)
        } else {
            dialog.setNegativeButton("Later", null)
        }
        dialog.show()
    }

    private fun startPlayFlow(info: AppUpdateInfo, updateType: Int) {
        // The listener is registered before the flow starts, so a DOWNLOADED state reported during
        // the flow is not missed.
        if (updateType == AppUpdateType.FLEXIBLE && !listenerRegistered) {
            appUpdateManager.registerListener(installListener)
            listenerRegistered = true
        }

        try {
            appUpdateManager.startUpdateFlowForResult(
                info,
                updateLauncher,
                AppUpdateOptions.newBuilder(updateType).build()
            )
        } catch (error: Exception) {
            Log.e(TAG, "Could not start Play update flow", error)
            // If the flow cannot start, the user gets the store listing for the current policy.
            activePolicy?.let(::showPlayListingFallback)
        }
    }

    private fun promptToRestart() {
        if (activity.isFinishing || activity.isDestroyed) return
        // The dialog cannot be cancelled; completeUpdate() installs the downloaded update and
        // restarts the app.
        AlertDialog.Builder(activity)
            .setTitle("Update ready")
            .setMessage("The latest Gramia version has downloaded. Restart now to finish installing it.")
            .setCancelable(false)
            .setPositiveButton("Restart") { _, _ -> appUpdateManager.completeUpdate() }
            .show()
    }

    private fun showNonPlayFallback(policy: NativeUpdatePolicy, userInitiated: Boolean) {
        // Reached from the portal's and Play's asynchronous answers too: the activity may be gone.
        if (activity.isFinishing || activity.isDestroyed) return
        // The only test is the version code, so forceUpdate alone never prompts when the app is
        // already current.
        if (policy.latestVersionCode <= currentVersionCode()) {
            if (userInitiated) {
                Toast.makeText(activity, "Gramia is up to date.", Toast.LENGTH_SHORT).show()
            }
            return
        }

        // fallbackPackageUrl is preferred, and playStoreUrl is used only when it is blank.
        val target = policy.fallbackPackageUrl.ifBlank { policy.playStoreUrl }
        if (target.isBlank()) {
            // Automatic, unforced checks with no source configured end silently.
            if (userInitiated || policy.forceUpdate) {
                Toast.makeText(
                    activity,
                    "An update is available, but no download source is configured.",
                    Toast.LENGTH_LONG
                ).show()
            }
            return
        }

        AlertDialog.Builder(activity)
            .setTitle(policy.title.ifBlank { "Update Gramia" })
            .setMessage(policy.message.ifBlank { "A new Gramia version is available." })
            .setCancelable(!policy.forceUpdate)
            .setPositiveButton("Download") { _, _ -> openUrl(target) }
            .apply {
                if (!policy.forceUpdate) setNegativeButton("Later", null)
            }
            .show()
    }

    private fun showPlayListingFallback(policy: NativeUpdatePolicy) {
        // Also reached when a Play flow resumed asynchronously fails to start on a left activity.
        if (activity.isFinishing || activity.isDestroyed) return
        // With no configured URL, the Play details page is built from this app's package name.
        val target = policy.playStoreUrl.ifBlank {
            "https://play.google.com/store/apps/details?id=${activity.packageName}"
        }
        AlertDialog.Builder(activity)
            .setTitle(policy.title.ifBlank { "Update Gramia" })
            .setMessage(policy.message.ifBlank { "Open Google Play to install the latest version." })
            .setCancelable(!policy.forceUpdate)
            .setPositiveButton("Open Google Play") { _, _ -> openUrl(target) }
            .apply {
                if (!policy.forceUpdate) setNegativeButton("Later", null)
            }
            .show()
    }

    /**
     * Failures here, for example when no activity can handle the URI, end in a toast rather than a
     * crash.
     */
    private fun openUrl(url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (error: Exception) {
            Log.e(TAG, "Unable to open update URL", error)
            Toast.makeText(activity, "Could not open the update link.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun isInstalledFromPlayStore(): Boolean {
        return try {
            // API 30 and above use getInstallSourceInfo; older versions use the deprecated
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.packageManager
                    .getInstallSourceInfo(activity.packageName)
                    .installingPackageName == PLAY_STORE_PACKAGE
            } else {
                @Suppress("DEPRECATION")
                activity.packageManager.getInstallerPackageName(activity.packageName) == PLAY_STORE_PACKAGE
            }
        } catch (error: Exception) {
            // Any lookup error counts as "not from Play", which sends the caller to the link
            // dialog.
            Log.w(TAG, "Unable to determine installer source", error)
            false
        }
    }

    companion object {
        private const val TAG = "PlayAppUpdate"
        private const val PLAY_STORE_PACKAGE = "com.android.vending"
        /**
         * Compared with >=, so priorities 4 and 5 on Play's 0–5 scale, or in the policy, select
         * IMMEDIATE.
         */
        private const val IMMEDIATE_PRIORITY = 4
    }
}
