/*
 * Checks device registration through the activity's JavaScript bridge, both called directly and
 * from the page's localStorage after a page finishes loading. Each test starts a registration and
 * then reads the bridge's diagnostics JSON, polling until the status leaves its in-flight values.
 */
package com.zendetor.gramia

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 10 through the portal stand-in (stubs/portal), which portal.sh starts. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own freshly launched
     * activity.
     */
    private val activity = launch().get()

    /**
     * Parses the bridge's diagnostics string again on each call, so every read reflects the
     * current state.
     */
    private fun diagnostics() = JSONObject(activity.bridge().getFcmRegistrationDiagnostics())

    private fun awaitOutcome(): JSONObject {
        // "registering" and "not_attempted" count as still pending; any other status ends the
        // wait, and waitFor fails after 15 seconds.
        waitFor("a registration outcome") { diagnostics().getString("registration_status") !in setOf("registering", "not_attempted") }
        return diagnostics()
    }

    @Test
    fun registerFcmDeviceReachesThePortal() {
        activity.bridge().registerFcmDevice("7", "501", "api-token-7")
        val result = awaitOutcome()
        assertEquals("registered", result.getString("registration_status"))
        assertEquals(200, result.getInt("registration_http_code"))
        // Only the length of the fingerprint is checked, not its characters.
        assertEquals(12, result.getString("token_fingerprint").length)
        assertEquals("2.9", result.getString("app_version"))
        assertTrue(activity.fcmDeviceRegisteredThisSession)
    }

    @Test
    fun pageFinishRegistersFromTheAccountInLocalStorage() {
        val webView = activity.webView()
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/index.html")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("localStorage.getItem('api_token')"))
        // The page's script answers with its account context, JSON-encoded as evaluateJavascript does.
        val context = JSONObject().put("userId", "8").put("institutionUserId", "502").put("apiToken", "api-token-8")
        // quote wraps the JSON in a string literal, the form in which evaluateJavascript hands
        // string results to its callback.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(context.toString()))
        assertEquals("registered", awaitOutcome().getString("registration_status"))
    }

    @Test
    fun rejectedRegistrationKeepsThePortalsMessage() {
        activity.bridge().registerFcmDevice("guest", "501", "api-token-7")
        val result = awaitOutcome()
        assertEquals("rejected", result.getString("registration_status"))
        assertEquals("Unknown account.", result.getString("registration_message"))
        assertFalse(activity.fcmDeviceRegisteredThisSession)
    }

    @Test
    fun blankValuesWaitAndSendNothing() {
        activity.bridge().registerFcmDevice("7", "501", " ")
        // Read at once without awaitOutcome, because a blank token is expected to settle on
        // "waiting" without a request.
        val result = diagnostics()
        assertEquals("waiting", result.getString("registration_status"))
        assertFalse(result.getBoolean("token_available"))
    }
}
