/*
 * Drives MainActivity's app-update checks under Robolectric against a portal whose latest release
 * each test sets with publish, then looks for the resulting dialog, toast, started intent or
 * notification. The portal keeps its state across tests, so every test ends by republishing
 * version 29, and the tests that expect nothing newer rely on that. The Play path swaps a
 * FakeAppUpdateManager into the activity's coordinator.
 */
package com.zendetor.gramia

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Job 14 through the portal stand-in's app-update endpoint; the app's version code is 29. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val packageUrl = "https://downloads.school-portal.example/gramia-3.0.apk"

    /** The stand-in outlives the test: leave its latest release at the app's own version. */
    @After
    fun publishTheAppsOwnVersionAgain() {
        publish(29)
    }

    /**
     * Extra fields such as min_supported_version_code follow the defaults; every call also posts
     * the same name, title and package URL.
     */
    private fun publish(versionCode: Int, vararg fields: Pair<String, String>) = portalPost(
        "app-update",
        "latest_version_code" to "$versionCode",
        "latest_version_name" to "3.0",
        "package_url" to packageUrl,
        "title" to "Gramia 3.0",
        *fields
    )

    /**
     * Null until a dialog has been shown since the last ShadowAlertDialog.reset.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    private fun awaitDialog(): AlertDialog {
        waitFor("the update dialog") { dialog() != null }
        return dialog()!!
    }

    private fun launchAfterItsOwnCheck(): MainActivity {
        val activity = launch().get()
        // The launch starts its own check; the pause and the idle afterwards let what that check
        // posted to the main looper run, so a later assertNull sees its outcome.
        waitFor("the launch's update check") { !activity.appUpdateCheckInFlight }
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        return activity
    }

    @Test
    fun launchCheckOffersTheDownloadOfANewerRelease() {
        // 30 is above the installed 29, so the launch's own check offers it, and with no higher
        // minimum the dialog can be cancelled.
        publish(30)
        val activity = launch().get()
        val dialog = awaitDialog()
        assertEquals("Gramia 3.0", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(packageUrl, activity.nextStarted(Intent.ACTION_VIEW)!!.dataString)
    }

    @Test
    fun forcedCheckWithNothingNewerSaysUpToDate() {
        // Called only after the launch's check has finished, so the toast can only come from this
        // forced check.
        launchAfterItsOwnCheck().bridge().checkForNativeAppUpdate()
        waitFor("the up-to-date toast") { ShadowToast.getTextOfLatestToast() == "Gramia is up to date." }
        assertNull(dialog())
    }

    @Test
    fun sameVersionIsNotPromptedAgainWithin24HoursUnlessForced() {
        publish(30)
        launch().get()
        awaitDialog().dismiss()
        // Clears the first dialog so that dialog() below sees only what the relaunch shows.
        ShadowAlertDialog.reset()
        // Past the 6 h check interval, still within the 24 h prompt interval.
        app.getSharedPreferences("gramia_app_updates", Context.MODE_PRIVATE).edit()
            .putLong("last_update_check_at", System.currentTimeMillis() - 7 * 60 * 60 * 1000L).commit()

        val relaunched = launchAfterItsOwnCheck()
        assertNull(dialog())
        // The relaunch checks but stays quiet about the version it already prompted for; the
        // forced call is not held back by that.
        relaunched.bridge().checkForNativeAppUpdate()
        awaitDialog()
    }

    @Test
    fun minimumSupportedVersionAboveTheAppsCannotBeCancelled() {
        // The minimum of 30 exceeds the installed 29, so the dialog cannot be dismissed.
        publish(31, "min_supported_version_code" to "30")
        launch().get()
        assertFalse(shadowOf(awaitDialog()).isCancelable)
    }

    @Test
    fun installedFromPlayFallsBackToTheDownloadWhenPlayIsMissing() {
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        publish(30)
        launch().get()
        assertEquals("Download", awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).text)
    }

    /** Installed from Play, with Play's own fake answering in place of the Play Store app missing here. */
    private fun onPlay(activity: MainActivity, fake: FakeAppUpdateManager): PlayStoreUpdateCoordinator {
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        val coordinator = activity.playStoreUpdateCoordinator
        // Replaces the coordinator's private appUpdateManager by reflection; renaming that field
        // makes getDeclaredField throw NoSuchFieldException.
        PlayStoreUpdateCoordinator::class.java.getDeclaredField("appUpdateManager").apply { isAccessible = true }.set(coordinator, fake)
        return coordinator
    }

    /**
     * Only versionCode and force vary between callers; the other positions take fixed zeros,
     * blanks, the title and the package URL.
     */
    private fun policy(versionCode: Long, force: Boolean) =
        NativeUpdatePolicy(versionCode, "3.0", 0L, 0, "Gramia 3.0", "", "", "", packageUrl, force)

    @Test
    fun onPlayAForcedPolicyForTheInstalledVersionSaysUpToDate() {
        val activity = launchAfterItsOwnCheck()
        // The fake reports no update, so a user-initiated forced check for the installed 29 ends
        // in the up-to-date toast.
        onPlay(activity, FakeAppUpdateManager(activity).apply { setUpdateNotAvailable() })
            .check(policy(29, force = true), userInitiated = true)
        ShadowLooper.idleMainLooper()
        assertNull(dialog())
        assertEquals("Gramia is up to date.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun answersArrivingAfterTheUserLeftShowNoDialog() {
        publish(30)
        // Destroyed straight after launch, so the answer to that launch's check arrives with no
        // activity to show it.
        val offPlay = launch().pause().stop().destroy()
        waitFor("the launch's update check") { !offPlay.get().appUpdateCheckInFlight }
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertNull("the portal's answer", dialog())

        val played = launch()
        onPlay(played.get(), FakeAppUpdateManager(played.get()).apply { setUpdateAvailable(30) })
            .check(policy(30, force = false), userInitiated = true)
        played.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
        assertNull("Play's answer", dialog())
    }

    @Test
    fun appUpdatePushKeepsOneNotificationWhoseTapRunsAForcedCheck() {
        val controller = launch()
        waitFor("the launch's update check") { !controller.get().appUpdateCheckInFlight }
        // Published only after the launch's check has finished, so only the check run by the tap
        // can show the dialog.
        publish(30)
        val push = RemoteMessage(mapOf("type" to "app_update", "version_code" to "30", "body" to "Gramia 3.0 is out"))
        val service = Robolectric.buildService(GramiaFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(push)
        service.onMessageReceived(push)

        val notification: Notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(30L, app.getSharedPreferences("gramia_app_updates", Context.MODE_PRIVATE).getLong("last_notified_version_code", 0L))
        // Delivers the notification's tap intent to the running activity as a new intent.
        controller.newIntent(shadowOf(notification.contentIntent).savedIntent)
        awaitDialog()
    }
}
