package com.zendetor.gramia

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

internal fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

internal fun MainActivity.webView() = findViewById<WebView>(R.id.myWebView)!!

/** The bridge object that the activity registered, called as the page calls it. */
internal fun MainActivity.bridge() =
    shadowOf(webView()).getJavascriptInterface("AndroidInterface") as MainActivity.WebAppInterface

/** The next activity started with this action, past others such as the permission request. */
internal fun MainActivity.nextStarted(action: String): Intent? {
    while (true) {
        val intent = shadowOf(this).nextStartedActivity ?: return null
        if (intent.action == action) return intent
    }
}

/** Runs the main looper until the condition holds; network callbacks land from other threads. */
internal fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** What the portal's own side sends to the portal stand-in. */
internal fun portalPost(path: String, vararg fields: Pair<String, String>): JSONObject {
    val body = FormBody.Builder().apply { fields.forEach { (name, value) -> add(name, value) } }.build()
    val request = Request.Builder().url("${ApiConfig.BASE_URL}/$path").post(body).build()
    return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
}
