/*
 * Covers each path to a notification: the bridge's native notification behind POST_NOTIFICATIONS,
 * Firebase pushes, and portal polling through NotificationPollingScheduler's alarm and
 * NotificationService. Polling tests fire the scheduled alarm or ask the bridge for a start, run
 * the queued NotificationService start until it stops itself, then inspect the shadow notification
 * manager. Account ids come from System.nanoTime, so portal data left by earlier runs never
 * matches them.
 */
package com.zendetor.gramia

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notificationManager = app.getSystemService(NotificationManager::class.java)
    private val notifications = shadowOf(notificationManager)
    private val alarmManager = app.getSystemService(AlarmManager::class.java)
    private val alarms = shadowOf(alarmManager)
    // The portal stand-in outlives a test run, so each run polls accounts of its own.
    private val account = System.nanoTime().toString()
    /**
     * nanoTime never goes backwards, so this later reading plus one is always greater than account
     * and the two never collide.
     */
    private val otherAccount = (System.nanoTime() + 1).toString()

    private fun assertOpensTheApp(notification: Notification) {
        assertEquals("easiwrap_channel", notification.channelId)
        assertEquals(R.drawable.ic_notification_ee, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    private fun text(notification: Notification) = notification.extras.getString(Notification.EXTRA_TEXT)

    /** The one notification shown: its title and text, on the app's channel, opening the app. */
    private fun assertShownAlone(title: String, text: String) {
        val shown = notifications.allNotifications.single()
        assertOpensTheApp(shown)
        assertEquals(title, shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(text, text(shown))
    }

    /** Runs NotificationService for the next start the app asked for, until it stops itself. */
    private fun runStartedNotificationService() {
        val intent = shadowOf(app).nextStartedService
        assertEquals(NotificationService::class.java.name, intent.component!!.className)
        // Start id 1 is the only start, so the service's stopSelf(1) stops it, and isStoppedBySelf
        // turns true once either callback has run.
        val service = Robolectric.buildService(NotificationService::class.java, intent).create().startCommand(0, 1).get()
        waitFor("the poll to finish") { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun showNativeNotificationNeedsPermissionAndOpensTheApp() {
        val activity = launch().get()
        activity.bridge().showNativeNotification("Report card", "Term 2 results are out")
        assertTrue(notifications.allNotifications.isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.bridge().showNativeNotification("Report card", "Term 2 results are out")
        assertShownAlone("Report card", "Term 2 results are out")
    }

    @Test
    fun pushStoresTheTokenAndShowsMessagesWithABody() {
        val service = Robolectric.buildService(GramiaFirebaseMessagingService::class.java).create().get()
        service.onNewToken("fcm-token-1")
        assertEquals("fcm-token-1", app.getSharedPreferences("gramia_fcm", Context.MODE_PRIVATE).getString("registration_token", null))

        // A data-only push with a title but no body shows nothing.
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Fees")))
        assertTrue(notifications.allNotifications.isEmpty())

        // A notification payload with a body but no title is shown under the app name.
        service.onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification(null, "School closes at noon")))
        assertShownAlone("Gramia", "School closes at noon")
    }

    @Test
    fun pollingShowsTheAccountsNewPortalNotificationsUntilStopped() {
        val activity = launch().get()
        activity.bridge().startNotificationPolling(account, "9", "api-token-9")
        // The polling alarm is armed at once, before any notification has been posted.
        val alarm = alarms.peekNextScheduledAlarm()
        assertNotNull(alarm)
        waitFor("the device registration") {
            JSONObject(activity.bridge().getFcmRegistrationDiagnostics()).getString("registration_status") == "registered"
        }

        portalPost("notifications", "institution_user" to account, "title" to "Library", "message" to "Return your books")
        portalPost("notifications", "institution_user" to account, "title" to "Sports", "message" to "Match on Friday")
        // Posted for another account, so the poll below must not show it.
        portalPost("notifications", "institution_user" to otherAccount, "title" to "Other", "message" to "Not for this account")
        alarms.fireAlarm(alarm)
        runStartedNotificationService()
        notifications.allNotifications.forEach(::assertOpensTheApp)
        // Only the two items for account appear, and each of them opens the app.
        assertEquals(setOf("Return your books", "Match on Friday"), notifications.allNotifications.map(::text).toSet())

        notificationManager.cancelAll()
        // The marker saved by the first poll makes this poll ask only for newer items.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        runStartedNotificationService()
        assertTrue("nothing new on the next poll", notifications.allNotifications.isEmpty())

        activity.bridge().stopNotificationPolling()
        // Stopping polling cancels the alarm through the same PendingIntent.
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun aLaterLaunchRestoresPollingAndRegistersAgain() {
        launch().get().bridge().startNotificationPolling(account, "10", "api-token-10")
        // Drops only the alarm; the stored account remains, for the relaunch to restore and arm
        // again.
        alarmManager.cancel(alarms.peekNextScheduledAlarm()!!.operation!!)

        val relaunched = launch().get()
        assertNotNull(alarms.peekNextScheduledAlarm())
        waitFor("the device registration") {
            JSONObject(relaunched.bridge().getFcmRegistrationDiagnostics()).getString("registration_message").contains(account)
        }
    }

    @Test
    fun backgroundServiceShowsThatUsersNotifications() {
        val activity = launch().get()
        activity.bridge().startNotificationPolling(account, "11", "api-token-11")
        portalPost("notifications", "institution_user" to otherAccount, "title" to "Transport", "message" to "Bus 4 is late")

        // The extra names otherAccount, while user and token still come from the account stored
        // for polling.
        activity.bridge().startBackgroundNotificationService(otherAccount)
        // Discards queued starts until the one that carries otherAccount.
        while (shadowOf(app).peekNextStartedService()?.getStringExtra("institution_user_id") != otherAccount) shadowOf(app).nextStartedService
        runStartedNotificationService()
        assertShownAlone("Transport", "Bus 4 is late")
    }

    @Test
    fun pollWithoutAStoredApiTokenIsRefusedAndShowsNothing() {
        portalPost("notifications", "institution_user" to account, "title" to "Fees", "message" to "Needs a token")
        // Nothing is stored in this test, so the poll sends empty user and api_token values.
        launch().get().bridge().startBackgroundNotificationService(account)
        runStartedNotificationService()
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
