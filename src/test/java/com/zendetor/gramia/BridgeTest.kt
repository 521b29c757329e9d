/*
 * Exercises MainActivity's WebView wiring and the object returned by bridge(): back handling and
 * link routing, the file chooser, the barcode scanner and its camera permission, saving images to
 * MediaStore and PDFs behind a FileProvider, opening URLs, toasts and the beta build's web bundle
 * status. JUnit makes a new instance for each test, so the field initialisers launch a fresh
 * activity each time. Results travel back through ShadowActivity.receiveResult and the WebView's
 * last evaluated script.
 */
package com.zendetor.gramia

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.google.zxing.integration.android.IntentIntegrator
import com.journeyapps.barcodescanner.CaptureActivity
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

/** Stands in for the WebView provider's FileChooserParams.parseResult, which Robolectric lacks. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? = data?.data?.let { arrayOf(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class BridgeTest {
    private val activity = launch().get()
    private val webView = activity.webView()

    @Test
    fun backCallsThePageAndExitLinkFinishesTheApp() {
        activity.onBackPressed()
        // Back runs the page's goBackView() instead of finishing the activity.
        assertEquals("goBackView();", shadowOf(webView).lastEvaluatedJavascript)
        assertFalse(activity.isFinishing)

        val client = shadowOf(webView).webViewClient
        // false lets the WebView load the asset page itself.
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/other.html"))
        @Suppress("DEPRECATION")
        assertTrue("an outside site opens outside the app", client.shouldOverrideUrlLoading(webView, "https://www.example.org/news"))
        assertEquals("https://www.example.org/news", activity.nextStarted(Intent.ACTION_VIEW)!!.dataString)
        // The exit scheme finishes the activity; true means the WebView loads nothing for it.
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(webView, "exit://app"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileChooserHandsTheChosenFileOrNothingBackToThePage() {
        val received = mutableListOf<Array<Uri>?>()
        // Every callback call is appended, so the cancelled second pick lands at index 1.
        val callback = ValueCallback<Array<Uri>> { received.add(it) }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val chrome = shadowOf(webView).webChromeClient

        assertTrue(chrome.onShowFileChooser(webView, callback, params))
        val chooser = activity.nextStarted(Intent.ACTION_GET_CONTENT)!!
        val chosen = Uri.parse("content://media/external/images/media/7")
        // The shadow parseResult turns the result's data into a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(chosen))
        assertArrayEquals(arrayOf(chosen), received.single())

        chrome.onShowFileChooser(webView, callback, params)
        // Cancelling with no data makes parseResult return null, which reaches the page as null.
        shadowOf(activity).receiveResult(activity.nextStarted(Intent.ACTION_GET_CONTENT)!!, Activity.RESULT_CANCELED, null)
        assertNull(received[1])
    }

    @Test
    fun scanStartsTheScannerAndSendsItsTextToThePage() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // A blank prompt falls back to Scan code, as the assertions below check.
        activity.bridge().scanCode("admission_no", " ")
        val scan = startedScanner()!!
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode)
        assertEquals("Scan code", scan.intent.getStringExtra("PROMPT_MESSAGE"))

        // The trailing space in the result is trimmed, so GR-1042 is what reaches the page.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "GR-1042 "))
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script, script.contains("'native:scanResult'") &&
            script.contains("field: 'admission_no', value: 'GR-1042', cancelled: false"))

        activity.bridge().scanCode("admission_no", "Scan the card")
        val empty = startedScanner()!!
        assertEquals("Scan the card", empty.intent.getStringExtra("PROMPT_MESSAGE"))
        // An empty result is reported as cancelled, with an empty value.
        shadowOf(activity).receiveResult(empty.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", ""))
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("value: '', cancelled: true"))
    }

    @Test
    fun scanWithoutCameraPermissionOrFieldSendsNoScanner() {
        // An empty field name stops before any camera permission request.
        activity.bridge().scanCode("", "Scan")
        assertNull(shadowOf(activity).lastRequestedPermission?.requestedPermissions?.find { it == Manifest.permission.CAMERA })

        activity.bridge().scanCode("admission_no", "Scan")
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        // -1 is PackageManager.PERMISSION_DENIED; the page gets the camera_permission_denied error
        // and no scanner starts.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("cancelled: true, error: 'camera_permission_denied'"))
        assertNull(startedScanner())
    }

    /**
     * Consumes started-for-result activities until one targets CaptureActivity, discarding the
     * others; returns null once the queue is empty.
     */
    private fun startedScanner(): ShadowActivity.IntentForResult? {
        while (true) {
            val started = shadowOf(activity).nextStartedActivityForResult ?: return null
            if (started.intent.component?.className == CaptureActivity::class.java.name) return started
        }
    }

    @Test
    fun saveBase64ImageStoresAPngUnderSchoolReports() {
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        // A data URL with its image/png prefix; what is checked is the saved row's name, MIME type
        // and relative path, plus the toast.
        activity.bridge().saveBase64Image("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), "card.png")

        val values = shadowOf(activity.contentResolver).insertStatements.single().contentValues
        assertEquals("card.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertEquals("Pictures/School Reports", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals("Card saved to Pictures/School Reports", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveBase64PdfWritesTheFileAndOpensItThroughTheProvider() {
        val pdf = "%PDF-1.4 report".toByteArray()
        // Raw base64, with no data: prefix.
        activity.bridge().saveBase64PDF(Base64.encodeToString(pdf, Base64.NO_WRAP), "report.pdf")

        val saved = File(activity.getExternalFilesDir(null), "report.pdf")
        assertArrayEquals(pdf, saved.readBytes())
        val view = activity.nextStarted(Intent.ACTION_VIEW)!!
        assertEquals("application/pdf", view.type)
        // The file is exposed through the app's provider authority under a documents path, with a
        // read grant for the viewer.
        assertEquals("content://com.zendetor.gramia.provider/documents/report.pdf", view.data.toString())
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun saveBase64PdfRefusesANameThatLeavesItsFolder() {
        val outside = File(activity.getExternalFilesDir(null)!!.parentFile, "escaped.pdf")
        // ../ would resolve to the parent of the external files folder; nothing may be written
        // there and no viewer may open.
        activity.bridge().saveBase64PDF(Base64.encodeToString("x".toByteArray(), Base64.NO_WRAP), "../escaped.pdf")
        assertFalse(outside.exists())
        assertNull(activity.nextStarted(Intent.ACTION_VIEW))
    }

    @Test
    fun openUrlExternallyAndShowToast() {
        activity.bridge().openUrlExternally("https://www.school-portal.example/public/fees")
        assertEquals("https://www.school-portal.example/public/fees", activity.nextStarted(Intent.ACTION_VIEW)!!.dataString)

        activity.bridge().showToast("Fees paid")
        assertEquals("Fees paid", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun webBundleStatusOfThisBetaBuild() {
        val bridge = activity.bridge()
        assertEquals("", bridge.getCurrentWebBundleVersion())
        assertFalse(bridge.isRemoteWebBundleUpdatesEnabled())
        assertTrue(bridge.isBetaBuild())
        // The install request is refused with a toast in this beta build.
        bridge.installWebBundleUpdate("https://www.api.example/public/bundle.zip", "3.1", "", "zip", true)
        assertEquals("Updates are disabled for this beta build.", ShadowToast.getTextOfLatestToast())
    }
}
