/*
 * Checks what a fresh MainActivity launch sets up: the bundled asset page in a WebView with the
 * bridge registered, file access limited to that page, the notification channel, removal of an
 * installed web bundle in debuggable builds and the notification permission request. It also
 * checks that the splash stays up until the page finishes or five seconds pass.
 */
package com.zendetor.gramia

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.view.View
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchLoadsTheBundledPageWithTheBridge() {
        // An installed bundle written before launch; the launch should load the asset page instead
        // and delete this file.
        val installedBundle = File(RuntimeEnvironment.getApplication().filesDir, "webbundle/current/index.html")
        installedBundle.parentFile!!.mkdirs()
        installedBundle.writeText("<html></html>")

        val activity = launch().get()
        val webView = activity.webView()
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled && webView.settings.allowFileAccess)
        @Suppress("DEPRECATION")
        assertFalse("the page's script reads no other files or origins", webView.settings.allowFileAccessFromFileURLs || webView.settings.allowUniversalAccessFromFileURLs)
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidInterface"))
        assertNotNull(activity.getSystemService(NotificationManager::class.java).getNotificationChannel("easiwrap_channel"))
        assertFalse("debuggable builds clear the installed web bundle", installedBundle.exists())

        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        // Grants the requested permission, which the activity acknowledges with a toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Notification permission granted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun splashIsHeldUntilThePageFinishesOrFiveSecondsPass() {
        val activity = launch().get()
        val content = activity.findViewById<View>(android.R.id.content)!!
        // dispatchOnPreDraw returns true while a listener cancels drawing, which is how the splash
        // is held.
        assertTrue("splash held", content.viewTreeObserver.dispatchOnPreDraw())
        // Advancing the main looper by five seconds releases the hold without the page finishing.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)
        assertFalse("splash released after 5 s", content.viewTreeObserver.dispatchOnPreDraw())

        val second = launch().get()
        val secondContent = second.findViewById<View>(android.R.id.content)!!
        assertTrue(secondContent.viewTreeObserver.dispatchOnPreDraw())
        // A second launch is released early by onPageFinished, before the five seconds run out.
        shadowOf(second.webView()).webViewClient.onPageFinished(second.webView(), "file:///android_asset/index.html")
        assertFalse("splash released when the page finishes", secondContent.viewTreeObserver.dispatchOnPreDraw())
    }
}
