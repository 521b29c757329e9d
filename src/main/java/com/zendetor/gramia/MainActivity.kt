/*
 * Hosts the app's web interface in a WebView loaded from the packaged assets, and exposes a
 * JavaScript bridge through which the page can save images and PDFs, scan barcodes, show
 * notifications, start polling and register for push messages. Push registration gets its account
 * context from persisted polling state at launch, from bridge calls, or by reading the page's
 * localStorage after each page load and every ten seconds while resumed, until
 * fcmDeviceRegisteredThisSession turns true. Web bundle code builds each bundle in a staging
 * folder under filesDir/webbundle, then swaps it into current, keeps the old tree as previous, and
 * records the active version in shared preferences. App update checks are throttled by a timestamp
 * in the same preferences and are handed to a callback class together with this activity. Results
 * from native screens (scanner, file chooser, permission dialogs) come back through the activity
 * overrides and reach the page as window CustomEvents or WebView callbacks.
 */
package com.zendetor.gramia

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.zxing.integration.android.IntentIntegrator
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipInputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity owns the single WebView. The bridge, the update code and the scanner code all reach
 * the page through myWebView, so it must be assigned in onCreate before any of them can run.
 */
class MainActivity : ComponentActivity() {

    private lateinit var myWebView: WebView
    /**
     * Request code that MyWebChromeClient passes to startActivityForResult and then matches in its
     * onActivityResult. It must differ from the notification and camera request codes below.
     */
    val FILE_CHOOSER_REQUEST_CODE = 1000
    private val NOTIFICATION_PERMISSION_REQUEST_CODE = 2000
    @Volatile
    internal var appUpdateCheckInFlight = false
    /**
     * A single preferences file holds the last update-check time, the active and seeded web bundle
     * versions, and the time the last bundle was applied.
     */
    private val appUpdatePrefsName = "gramia_app_updates"
    private val cameraPermissionRequestCode = 2101
    /**
     * Holds the page field that should receive the next scan result. It must outlive the camera
     * permission dialog and the scanner activity, and it is cleared once a result or a denial has
     * been sent to the page.
     */
    private var pendingScanField: String? = null
    private val webBundleRootDirName = "webbundle"
    private val webBundleCurrentDirName = "current"
    /**
     * Asset paths for the preloaded bundle. The version text decides whether the zip needs to be
     * extracted at all.
     */
    private val bundledWebBundleZipAssetPath = "preloaded-webbundle/android/latest.zip"
    private val bundledWebBundleVersionAssetPath = "preloaded-webbundle/android/version.txt"
    private val seededBundledWebBundleVersionPrefKey = "seeded_bundled_web_bundle_version"
    /**
     * A folder counts as a usable bundle only when all three files exist. This is checked on
     * staging before activation, and on current and previous during recovery.
     */
    private val requiredBundleFiles = listOf(
        "index.html",
        "assets/js/functions.js",
        "assets/js/main.js"
    )
    /**
     * Applies only to automatic checks, and forced checks skip it. The value is 6 × 60 × 60 × 1000
     * = 21,600,000 ms.
     */
    private val updateCheckIntervalMs = 6 * 60 * 60 * 1000L // 6 hours
    /**
     * Works out to 86,400,000 ms. It is internal, so other classes in the module can read it.
     */
    internal val updatePromptIntervalMs = 24 * 60 * 60 * 1000L // 24 hours
    /**
     * The prompt text is kept next to pendingScanField, so the scanner can be launched with it
     * once camera permission is granted.
     */
    private var pendingScanPrompt: String = ""
    /**
     * Read by the splash screen's keep-on-screen condition. It turns false on the first page
     * finish, on a main-frame load error, or after the 5-second fallback, whichever comes first.
     */
    private var keepSplashVisible = true
    internal lateinit var playStoreUpdateCoordinator: PlayStoreUpdateCoordinator

    /**
     * A self-rescheduling probe. Each run reads the account context from web storage and posts
     * itself again ten seconds later, even when that attempt fails. It stops once the session flag
     * is true or when onPause removes it.
     */
    private val fcmRegistrationProbe = object : Runnable {
        override fun run() {
            // Returns early so the probe can neither touch the WebView before onCreate has
            // assigned it nor keep polling after a registration has been marked done.
            if (!::myWebView.isInitialized || fcmDeviceRegisteredThisSession) return

            registerFcmDeviceFromWebStorage(myWebView)
            myWebView.postDelayed(this, 10_000)
        }
    }
    /**
     * onResume resets this flag, so every return to the foreground starts a new registration
     * attempt.
     */
    @Volatile
    internal var fcmDeviceRegisteredThisSession = false

    /**
     * Order matters here. The splash screen is installed before super.onCreate, the debug bundle
     * reset runs before the WebView loads anything, and the WebView client and bridge are attached
     * before loadUrl.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Keep the splash screen visible until the first WebView document is ready.
        installSplashScreen().setKeepOnScreenCondition { keepSplashVisible }

        super.onCreate(savedInstanceState)

        // Resize the layout when the keyboard is shown
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        WindowCompat.setDecorFitsSystemWindows(window, true)

        setContentView(R.layout.activity_main)
        // In debuggable builds, this wipes the installed web bundle and its preference keys on
        // every launch.
        resetInstalledWebBundleForDebugBuild()

        myWebView = findViewById(R.id.myWebView)
        // The coordinator gets a CurrentVersionCodeProvider, so the version code is read each time
        // it is needed.
        playStoreUpdateCoordinator = PlayStoreUpdateCoordinator(this, CurrentVersionCodeProvider(this))

        // Advanced WebView settings
        myWebView.settings.apply {
            // JavaScript and DOM storage must stay enabled, because the bridge, the localStorage
            // probe and the back-button handler all run script in the page.
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            // With both flags off, scripts in pages loaded from file URLs cannot read other file
            // URLs or content from other origins.
            @Suppress("DEPRECATION")
            allowFileAccessFromFileURLs = false
            @Suppress("DEPRECATION")
            allowUniversalAccessFromFileURLs = false
            allowContentAccess = true
        }

        // Hook up the JS interface to call saveBase64Image
        myWebView.addJavascriptInterface(WebAppInterface(), "AndroidInterface")

        myWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The first finished page releases the splash screen. Registration is attempted
                // right away and again 2.5 s later, so values the page writes to localStorage
                // after load are still picked up.
                keepSplashVisible = false
                registerFcmDeviceFromWebStorage(view)
                view?.postDelayed({ registerFcmDeviceFromWebStorage(view) }, 2500)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Comparing with != false treats a null request as main-frame too. Only a known
                // sub-resource failure leaves the splash up until the 5-second fallback.
                if (request?.isForMainFrame != false) {
                    keepSplashVisible = false
                }
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // This is the only way the page can close the app. finishAffinity ends every
                // activity in the task. Outside sites open outside the app, away from the bridge;
                // all other URLs load in the WebView.
                if (url == "exit://app") {
                    finishAffinity()
                    return true
                }
                if (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    return true
                }
                return false
            }
        }

        // The start page is always the packaged asset index. Reloads after a bundle install use
        // the same URL.
        myWebView.loadUrl(resolveStartPageUrl())
        // A fallback so the splash cannot hang if neither onPageFinished nor a main-frame error
        // ever arrives.
        myWebView.postDelayed({ keepSplashVisible = false }, 5_000)
        myWebView.webChromeClient = MyWebChromeClient(this)
        requestNotificationPermissionIfNeeded()
        NotificationUtils.ensureNotificationChannel(this)

        // restore returns the stored polling context or null. When a context exists, the device is
        // registered again at each launch with those stored values.
        NotificationPollingScheduler.restore(this)?.let { context ->
            registerFcmDevice(
                userId = context.userId,
                institutionUserId = context.institutionUserId,
                apiToken = context.apiToken
            )
        }
        // A launch that carries the app-update marker skips the six-hour throttle. A plain launch
        // is still subject to it.
        checkForAppUpdateIfNeeded(force = shouldOpenAppUpdate(intent))
    }

    /**
     * setIntent makes later getIntent calls see the new intent. An update check runs only when the
     * intent carries the update marker.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (shouldOpenAppUpdate(intent)) checkForAppUpdateIfNeeded(force = true)
    }

    override fun onResume() {
        super.onResume()
        // Lets the coordinator pick up a Play Store update that was interrupted while the activity
        // was in the background.
        if (::playStoreUpdateCoordinator.isInitialized) {
            playStoreUpdateCoordinator.resumeInterruptedUpdate()
        }
        // Clearing the flag and removing callbacks before posting means exactly one probe is
        // queued per resume, even if onResume runs twice without an onPause in between.
        fcmDeviceRegisteredThisSession = false
        if (::myWebView.isInitialized) {
            myWebView.removeCallbacks(fcmRegistrationProbe)
            myWebView.postDelayed(fcmRegistrationProbe, 1_000)
        }
    }

    override fun onPause() {
        if (::myWebView.isInitialized) {
            // Stops the probe while the activity is paused. onResume queues it again.
            myWebView.removeCallbacks(fcmRegistrationProbe)
        }
        super.onPause()
    }

    override fun onDestroy() {
        if (::playStoreUpdateCoordinator.isInitialized) {
            // Releases the coordinator before the activity is destroyed. The isInitialized check
            // covers a destroy that happens before onCreate assigned it.
            playStoreUpdateCoordinator.close()
        }
        super.onDestroy()
    }

    private fun resetInstalledWebBundleForDebugBuild() {
        // FLAG_DEBUGGABLE is set only for debuggable builds, so release builds return here and
        // keep their installed bundle.
        val isDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (!isDebuggable) return

        try {
            val rootDir = webBundleRootDir()
            if (rootDir.exists()) {
                rootDir.deleteRecursively()
            }
        } catch (error: Exception) {
            // A failed delete is only logged. The preference keys below are still removed, so the
            // version records are reset either way.
            Log.w("WebBundle", "Failed to clear debug web bundle override", error)
        }

        // Removes the active version, the apply time and the seeded version, so the stored state
        // matches the now-empty bundle folder.
        val prefs = getSharedPreferences(appUpdatePrefsName, MODE_PRIVATE)
        prefs.edit()
            .remove("active_web_bundle_version")
            .remove("last_web_bundle_applied_at")
            .remove(seededBundledWebBundleVersionPrefKey)
            .apply()
    }

    /**
     * Either marker is enough: a true open_app_update extra, or a type extra equal to app_update
     * in any case (for example, APP_UPDATE). A missing type extra is null, and String?.equals then
     * gives false.
     */
    private fun shouldOpenAppUpdate(intent: Intent?): Boolean {
        return intent?.getBooleanExtra("open_app_update", false) == true ||
            intent?.getStringExtra("type").equals("app_update", ignoreCase = true)
    }

    /**
     * Asks only on API 33 and above, and only when the permission is not yet granted. The answer
     * arrives in onRequestPermissionsResult, which shows a toast.
     */
    fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    NOTIFICATION_PERMISSION_REQUEST_CODE
                )
            }
        }
    }

    /**
     * Polling is scheduled first, then push registration runs with the same credentials. Note that
     * this method takes institutionUserId before userId, while registerFcmDevice takes userId
     * first.
     */
    fun scheduleNotificationPolling(
        context: Context,
        institutionUserId: String,
        userId: String,
        apiToken: String
    ) {
        NotificationPollingScheduler.schedule(context, institutionUserId, userId, apiToken)
        registerFcmDevice(userId, institutionUserId, apiToken)
    }

    /**
     * Writes a diagnostic status at every stage, so getFcmRegistrationDiagnostics can report how
     * far the last attempt got. A blank value in any of the three inputs stops it at the waiting
     * stage without a network call.
     */
    private fun registerFcmDevice(userId: String, institutionUserId: String, apiToken: String) {
        if (userId.isBlank() || institutionUserId.isBlank() || apiToken.isBlank()) {
            saveFcmRegistrationDiagnostic(
                status = "waiting",
                message = "Waiting for an authenticated account context."
            )
            return
        }
        saveFcmRegistrationDiagnostic(
            status = "registering",
            message = "Requesting an FCM token for account $institutionUserId."
        )

        // The token request is asynchronous. Its listener runs on the main thread, and the form
        // post is then queued on OkHttp's own threads.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful || task.result.isNullOrBlank()) {
                val message = task.exception?.message ?: "Unable to obtain an FCM token."
                saveFcmRegistrationDiagnostic(status = "token_error", message = message)
                Log.w("PortalFCM", "Unable to obtain FCM registration token", task.exception)
                return@addOnCompleteListener
            }
            val token = task.result
            // The token is stored before the post, so the diagnostics report a token even if the
            // server call later fails.
            getSharedPreferences("gramia_fcm", MODE_PRIVATE)
                .edit()
                .putString("registration_token", token)
                .apply()

            // The server receives the two account identifiers, the token, a fixed platform name,
            // and the API flag and token.
            val body = FormBody.Builder()
                .add("user", userId)
                .add("institution_user", institutionUserId)
                .add("token", token)
                .add("platform", "Android")
                .add("api", "true")
                .add("api_token", apiToken)
                .build()
            val request = Request.Builder()
                .url("https://www.school-portal.example/public/register-device")
                .post(body)
                .build()
            // A new client is built for each registration. FcmRegistrationCallback receives this
            // activity and the account identifier, so it can record the outcome.
            OkHttpClient.Builder().build().newCall(request).enqueue(FcmRegistrationCallback(this, institutionUserId))
        }
    }

    /**
     * Each call overwrites all four keys. A null httpCode is stored as 0, so 0 means no HTTP
     * status was recorded for that attempt.
     */
    internal fun saveFcmRegistrationDiagnostic(
        status: String,
        message: String,
        httpCode: Int? = null
    ) {
        getSharedPreferences("gramia_fcm", MODE_PRIVATE)
            .edit()
            .putString("registration_status", status)
            .putString("registration_message", message)
            .putLong("registration_checked_at", System.currentTimeMillis())
            .putInt("registration_http_code", httpCode ?: 0)
            .apply()
    }

    // Reads the authenticated account context stored by the web application.
    private fun registerFcmDeviceFromWebStorage(view: WebView?) {
        // The early-arriving callbacks (onPageFinished, the delayed retry) can pass a null view,
        // and then there is nothing to query.
        if (view == null) return
        // The script returns an empty string unless the user id, the account id and an API token
        // are all present. current_account wins over user_account, and the api_token key wins over
        // user.api_token. Any parse error also returns an empty string.
        val script = """
            (function () {
                try {
                    var user = JSON.parse(localStorage.getItem('user') || '{}');
                    var account = JSON.parse(
                        localStorage.getItem('current_account') ||
                        localStorage.getItem('user_account') ||
                        '{}'
                    );
                    var apiToken = localStorage.getItem('api_token') || user.api_token || '';
                    if (!user.iD || !account.iD || !apiToken) return '';
                    return JSON.stringify({
                        userId: String(user.iD),
                        institutionUserId: String(account.iD),
                        apiToken: String(apiToken)
                    });
                } catch (error) {
                    return '';
                }
            })();
        """.trimIndent()
        // evaluateJavascript passes the result as JSON text, so a returned JS string arrives as a
        // quoted JSON string literal.
        view.evaluateJavascript(script) { rawValue ->
            try {
                // Wrapping the raw value in brackets lets JSONArray decode the quoted string. For
                // example, a raw value of "" becomes [""], optString(0) gives an empty string, and
                // the method returns.
                val payloadText = JSONArray("[$rawValue]").optString(0)
                if (payloadText.isBlank()) return@evaluateJavascript
                val payload = JSONObject(payloadText)
                // This runs after every successful probe, so registration repeats until the
                // session flag turns true.
                registerFcmDevice(
                    userId = payload.optString("userId"),
                    institutionUserId = payload.optString("institutionUserId"),
                    apiToken = payload.optString("apiToken")
                )
            } catch (error: Exception) {
                Log.w("PortalFCM", "Unable to read device registration context", error)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns non-null only for the scanner's own request, so file chooser
        // results fall through to the code below.
        val scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (scanResult != null) {
            val field = pendingScanField.orEmpty()
            val valueStr = scanResult.contents?.trim().orEmpty()
            // With no pending field, the result is dropped. An empty scan is reported as cancelled
            // with an empty value.
            if (field.isNotBlank()) {
                if (valueStr.isNotBlank()) dispatchNativeScanResult(field, valueStr, false, null)
                else dispatchNativeScanResult(field, "", true, null)
            }
            pendingScanField = null
            pendingScanPrompt = ""
            // Returning here keeps a scanner result from reaching the file chooser handler.
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
        (myWebView.webChromeClient as? MyWebChromeClient)?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // On a grant, the scanner starts with the stored field and prompt, and the pending state
        // stays set for onActivityResult. On a denial, the page gets a cancelled result with the
        // error camera_permission_denied, and the state is cleared.
        if (requestCode == cameraPermissionRequestCode) {
            val field = pendingScanField.orEmpty()
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (field.isNotBlank()) launchBarcodeScanner(field, pendingScanPrompt)
            } else {
                if (field.isNotBlank()) {
                    dispatchNativeScanResult(field, "", true, "camera_permission_denied")
                    pendingScanField = null
                    pendingScanPrompt = ""
                }
            }
            // Returning here keeps camera results out of the notification branch below.
            return
        }
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Notification permission granted", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Notification permission denied", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onBackPressed() {
        myWebView.evaluateJavascript("goBackView();", null)
    }

    /**
     * All bundle folders (current, previous, staging_*) live under filesDir/webbundle.
     */
    private fun webBundleRootDir(): File = File(filesDir, webBundleRootDirName)

    private fun webBundleCurrentDir(): File = File(webBundleRootDir(), webBundleCurrentDirName)

    private fun resolveStartPageUrl(): String {
        // Always returns the packaged asset index, whatever bundle is installed under filesDir.
        return "file:///android_asset/index.html"
    }

    private fun isBundleUsable(dir: File): Boolean {
        if (!dir.exists() || !dir.isDirectory) return false
        // A missing folder, or one that lacks any required file, is unusable. Other files are not
        // checked.
        return requiredBundleFiles.all { relative -> File(dir, relative).exists() }
    }

    private fun clearActiveBundleVersion() {
        val prefs = getSharedPreferences(appUpdatePrefsName, MODE_PRIVATE)
        // Stores an empty string instead of removing the key. getCurrentWebBundleVersion returns
        // an empty string in both cases.
        prefs.edit().putString("active_web_bundle_version", "").apply()
    }

    private fun getSeededBundledWebBundleVersion(): String {
        val prefs = getSharedPreferences(appUpdatePrefsName, MODE_PRIVATE)
        return prefs.getString(seededBundledWebBundleVersionPrefKey, "").orEmpty()
    }

    private fun setSeededBundledWebBundleVersion(version: String) {
        val prefs = getSharedPreferences(appUpdatePrefsName, MODE_PRIVATE)
        prefs.edit().putString(seededBundledWebBundleVersionPrefKey, version).apply()
    }

    /**
     * Returns true when current is usable, or when an intact previous can be renamed into current.
     * Otherwise it deletes the broken current and returns false. Any change clears the recorded
     * version, because the version of the restored tree is not known.
     */
    private fun ensureUsableWebBundle(): Boolean {
        val rootDir = webBundleRootDir()
        val currentDir = webBundleCurrentDir()
        val previousDir = File(rootDir, "previous")

        if (isBundleUsable(currentDir)) return true
        if (currentDir.exists()) {
            Log.w("WebBundle", "Current bundle is invalid. Attempting recovery.")
        }

        if (previousDir.exists() && isBundleUsable(previousDir)) {
            if (currentDir.exists()) {
                currentDir.deleteRecursively()
            }
            // renameTo returns false on failure. The code then drops to the cleanup path below
            // instead of keeping a half-moved bundle.
            if (previousDir.renameTo(currentDir) && isBundleUsable(currentDir)) {
                Log.i("WebBundle", "Recovered previous bundle after invalid current bundle.")
                clearActiveBundleVersion()
                return true
            }
        }

        if (currentDir.exists()) {
            currentDir.deleteRecursively()
        }
        clearActiveBundleVersion()
        return false
    }

    private fun getCurrentWebBundleVersion(): String {
        val prefs = getSharedPreferences(appUpdatePrefsName, MODE_PRIVATE)
        return prefs.getString("active_web_bundle_version", "").orEmpty()
    }

    private fun readBundledAssetText(path: String): String? {
        return try {
            // A missing or unreadable asset returns null instead of throwing, and the callers
            // treat null as having no bundled package.
            assets.open(path).bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        }
    }

    private fun readBundledAssetBytes(path: String): ByteArray? {
        return try {
            assets.open(path).use { input -> input.readBytes() }
        } catch (_: Exception) {
            null
        }
    }

    private fun installBundledWebBundleIfNeeded() {
        // Without a bundled version text, no seeding is attempted.
        val bundledVersion = readBundledAssetText(bundledWebBundleVersionAssetPath)?.trim().orEmpty()
        if (bundledVersion.isBlank()) {
            return
        }

        val currentVersion = getCurrentWebBundleVersion().trim()
        val seededVersion = getSeededBundledWebBundleVersion().trim()
        // This call can also repair current from previous or delete it, so it must run before the
        // version comparisons below.
        val hasUsableActive = ensureUsableWebBundle()

        // Example: bundled 5 with a usable active 5 only records 5 as seeded. Bundled 5 with
        // active 7 and seeded 5 keeps 7. Bundled 5 with active 4 and seeded 4 extracts the zip
        // again.
        if (hasUsableActive && currentVersion == bundledVersion) {
            setSeededBundledWebBundleVersion(bundledVersion)
            return
        }

        // A usable bundle is active and this bundled version was already seeded; do not re-extract it.
        if (hasUsableActive && seededVersion == bundledVersion) {
            return
        }

        val bundledZipBytes = readBundledAssetBytes(bundledWebBundleZipAssetPath)
        if (bundledZipBytes == null || bundledZipBytes.isEmpty()) {
            Log.w("WebBundle", "Bundled web bundle asset missing or empty")
            return
        }

        val rootDir = webBundleRootDir()
        if (!rootDir.exists()) rootDir.mkdirs()
        // The timestamp in the folder name keeps the seed staging apart from the staging_ folders
        // used by downloads.
        val stagingDir = File(rootDir, "staging_seed_${System.currentTimeMillis()}")
        if (stagingDir.exists()) stagingDir.deleteRecursively()
        if (!stagingDir.mkdirs()) {
            Log.w("WebBundle", "Failed to create bundled web bundle staging directory")
            return
        }

        val unzipSuccess = unzipIntoStaging(bundledZipBytes, stagingDir)
        if (!unzipSuccess) {
            stagingDir.deleteRecursively()
            Log.w("WebBundle", "Failed to unzip bundled web bundle")
            return
        }

        // activateStagingBundle itself deletes staging when its rename fails. Deleting here as
        // well covers the other failure paths, and deleting a folder that is already gone just
        // returns false.
        val activated = activateStagingBundle(stagingDir, bundledVersion, null)
        if (activated) {
            setSeededBundledWebBundleVersion(bundledVersion)
            Log.i("WebBundle", "Seeded bundled web bundle version $bundledVersion")
        } else {
            stagingDir.deleteRecursively()
            Log.w("WebBundle", "Failed to activate bundled web bundle version $bundledVersion")
        }
    }

    /**
     * Rejects blank paths, absolute paths (after backslashes become slashes) and any path that
     * contains "..". Because it matches the substring, a name like a..b.js is rejected too. Only
     * the normalized copy is checked, and the caller keeps the original string.
     */
    private fun isSafeBundleRelativePath(path: String): Boolean {
        if (path.isBlank()) return false
        val normalized = path.replace('\\', '/')
        if (normalized.startsWith("/")) return false
        if (normalized.contains("..")) return false
        return true
    }

    private fun decodeBundleFileContent(fileObj: JSONObject): ByteArray? {
        val content = fileObj.optString("content", "")
        // Empty content yields an empty byte array, so an empty file is still written instead of
        // the package failing.
        if (content.isBlank()) return ByteArray(0)

        // The encoding defaults to base64, and unknown encoding names are also decoded as base64.
        // Only text, utf8 and plain are taken as UTF-8 text.
        val encoding = fileObj.optString("encoding", "base64").lowercase(Locale.ROOT)
        return try {
            when (encoding) {
                "base64" -> Base64.decode(content, Base64.DEFAULT)
                "text", "utf8", "plain" -> content.toByteArray(StandardCharsets.UTF_8)
                else -> Base64.decode(content, Base64.DEFAULT)
            }
        } catch (_: Exception) {
            // A null result tells writeWebBundleFiles to abort the whole package.
            null
        }
    }

    /**
     * Produces 64 lowercase hex characters. %02x formats a negative byte as its unsigned value, so
     * -1 becomes ff. The callers compare the result while ignoring case.
     */
    private fun sha256Hex(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(data)
        return digest.joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    }

    /**
     * Entries that are not JSON objects are skipped. The first bad path, decode error or failed
     * write makes the whole call return false, and files already written stay in staging for the
     * caller to delete.
     */
    private fun writeWebBundleFiles(stagingDir: File, files: JSONArray): Boolean {
        for (i in 0 until files.length()) {
            val fileObj = files.optJSONObject(i) ?: continue
            val relativePath = fileObj.optString("path", "").trim()
            if (!isSafeBundleRelativePath(relativePath)) {
                Log.w("WebBundle", "Unsafe file path in package: $relativePath")
                return false
            }

            val bytes = decodeBundleFileContent(fileObj)
            if (bytes == null) {
                Log.w("WebBundle", "Failed to decode file: $relativePath")
                return false
            }

            val target = File(stagingDir, relativePath)
            val parent = target.parentFile
            // Parent folders are created on demand, so a package can list files such as
            // assets/js/main.js without listing their folders.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                Log.w("WebBundle", "Failed to create parent dir for: $relativePath")
                return false
            }

            try {
                target.writeBytes(bytes)
            } catch (error: Exception) {
                Log.w("WebBundle", "Failed to write file: $relativePath", error)
                return false
            }
        }
        return true
    }

    /**
     * Runs after the swap, against the new current folder. Paths that fail the check are skipped
     * silently, and so are missing targets. Delete errors never fail the activation.
     */
    private fun applyWebBundleDeleteList(currentDir: File, deleteList: JSONArray?) {
        if (deleteList == null) return
        for (i in 0 until deleteList.length()) {
            val relativePath = deleteList.optString(i, "").trim()
            if (!isSafeBundleRelativePath(relativePath)) continue
            val target = File(currentDir, relativePath)
            if (!target.exists()) continue
            try {
                if (target.isDirectory) {
                    target.deleteRecursively()
                } else {
                    target.delete()
                }
            } catch (_: Exception) {
                // Best-effort cleanup; activation still succeeds.
            }
        }
    }

    /**
     * Copies recursively, overwriting files of the same name. A null listFiles result counts as an
     * empty folder. The first failed copy returns false, leaving a partial copy.
     */
    private fun copyDirectoryContents(source: File, target: File): Boolean {
        if (!source.exists()) return false
        if (!target.exists() && !target.mkdirs()) return false

        val children = source.listFiles() ?: return true
        for (child in children) {
            val dest = File(target, child.name)
            if (child.isDirectory) {
                if (!copyDirectoryContents(child, dest)) return false
            } else {
                try {
                    child.inputStream().use { input ->
                        dest.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                } catch (_: Exception) {
                    return false
                }
            }
        }
        return true
    }

    private fun copyBundledAssetsToDir(relativePath: String, targetDir: File): Boolean {
        return try {
            // For a file, AssetManager.list returns an empty array. That is how this method tells
            // a file (which it copies) from a folder (which it recurses into).
            val children = assets.list(relativePath)
            if (children == null) return false
            if (children.isEmpty()) {
                val out = File(targetDir, relativePath)
                val parent = out.parentFile
                if (parent != null && !parent.exists() && !parent.mkdirs()) return false
                assets.open(relativePath).use { input ->
                    out.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                true
            } else {
                // An empty relativePath stands for the asset root, which maps to targetDir itself.
                val folder = if (relativePath.isBlank()) targetDir else File(targetDir, relativePath)
                if (!folder.exists() && !folder.mkdirs()) return false
                for (child in children) {
                    // Each child path keeps its full relative path, so every level writes under
                    // the same targetDir. For example, assets/js with child main.js is written to
                    // targetDir/assets/js/main.js.
                    val childPath = if (relativePath.isBlank()) child else "$relativePath/$child"
                    if (!copyBundledAssetsToDir(childPath, targetDir)) return false
                }
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Entry names are normalized first: /assets\js\main.js becomes assets/js/main.js. Blank names,
     * names with "..", and __MACOSX/ metadata are skipped, not treated as errors. Existing files
     * are overwritten, which lets a zip sit on top of a pre-filled staging folder.
     */
    private fun unzipIntoStaging(zipBytes: ByteArray, stagingDir: File): Boolean {
        return try {
            ZipInputStream(ByteArrayInputStream(zipBytes)).use { zipStream ->
                var entry = zipStream.nextEntry
                while (entry != null) {
                    val cleanName = entry.name.replace('\\', '/').trimStart('/')
                    if (cleanName.isBlank() || cleanName.contains("..")) {
                        zipStream.closeEntry()
                        entry = zipStream.nextEntry
                        continue
                    }

                    if (cleanName.startsWith("__MACOSX/")) {
                        zipStream.closeEntry()
                        entry = zipStream.nextEntry
                        continue
                    }

                    val outFile = File(stagingDir, cleanName)
                    if (entry.isDirectory) {
                        // Returning inside use still closes the zip stream. The caller deletes the
                        // partly filled staging folder.
                        if (!outFile.exists() && !outFile.mkdirs()) return false
                    } else {
                        val parent = outFile.parentFile
                        if (parent != null && !parent.exists() && !parent.mkdirs()) return false
                        outFile.outputStream().use { output ->
                            zipStream.copyTo(output)
                        }
                    }
                    zipStream.closeEntry()
                    entry = zipStream.nextEntry
                }
            }
            true
        } catch (error: Exception) {
            Log.w("WebBundle", "ZIP extraction failed", error)
            false
        }
    }

    private fun activateStagingBundle(
        stagingDir: File,
        packageVersion: String,
        deleteList: JSONArray? = null
    ): Boolean {
        // Checks staging before anything is moved, so an incomplete package never replaces
        // current.
        if (!isBundleUsable(stagingDir)) {
            Log.w("WebBundle", "Required files missing in staging bundle")
            return false
        }

        // Swap staging into `current`, keeping the old bundle as `previous`.
        val rootDir = webBundleRootDir()
        val currentDir = webBundleCurrentDir()
        val previousDir = File(rootDir, "previous")
        try {
            // Only one earlier generation is kept. The old previous is deleted before current
            // takes its place.
            if (previousDir.exists()) previousDir.deleteRecursively()
            // The rename result is not checked here. If staging then cannot become current, the
            // previous tree is moved back.
            if (currentDir.exists()) currentDir.renameTo(previousDir)
            if (!stagingDir.renameTo(currentDir)) {
                if (previousDir.exists()) previousDir.renameTo(currentDir)
                stagingDir.deleteRecursively()
                return false
            }
            // The delete list runs only after the swap has succeeded, so it never touches the old
            // tree.
            applyWebBundleDeleteList(currentDir, deleteList)
            val prefs = getSharedPreferences(appUpdatePrefsName, MODE_PRIVATE)
            // The version and apply time are written only after a successful swap. These are the
            // values that the bridge and the seeding logic later read.
            prefs.edit()
                .putString("active_web_bundle_version", packageVersion)
                .putLong("last_web_bundle_applied_at", System.currentTimeMillis())
                .apply()
            Log.i("WebBundle", "Applied web bundle version $packageVersion")
            // Notify the page that a new bundle was applied.
            dispatchWebBundleApplied(packageVersion)
            return true
        } catch (error: Exception) {
            Log.e("WebBundle", "Failed to activate bundle", error)
            // Best-effort restore of previous bundle.
            if (!currentDir.exists() && previousDir.exists()) {
                previousDir.renameTo(currentDir)
            }
            return false
        }
    }

    // Fires a native:webBundleApplied window event.
    private fun dispatchWebBundleApplied(packageVersion: String) {
        // Backslashes are escaped before quotes, so the backslash added in front of a quote is not
        // doubled. For example, 1'2 becomes 1\'2 inside the single-quoted JS literal.
        val safe = packageVersion.replace("\\", "\\\\").replace("'", "\\'")
        // Activation can run on an OkHttp thread, and evaluateJavascript must run on the UI
        // thread.
        runOnUiThread {
            myWebView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('native:webBundleApplied', { detail: { version: '$safe', platform: 'android' } }));",
                null
            )
        }
    }

    /**
     * Builds the same kind of event as dispatchWebBundleApplied, with the version escaped the same
     * way.
     */
    private fun dispatchWebBundleInstallStarted(packageVersion: String) {
        val safe = packageVersion.replace("\\", "\\\\").replace("'", "\\'")
        runOnUiThread {
            myWebView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('native:webBundleInstallStarted', { detail: { version: '$safe', platform: 'android' } }));",
                null
            )
        }
    }

    private fun dispatchWebBundleInstallFailed(reason: String) {
        // The reason can contain exception text, so newlines are escaped as well and carriage
        // returns are dropped. This keeps the single-quoted literal on one line.
        val safe = reason
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "")
        runOnUiThread {
            myWebView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('native:webBundleInstallFailed', { detail: { reason: '$safe', platform: 'android' } }));",
                null
            )
        }
    }

    /**
     * The detailed log text is also sent to the page as the event's reason. Only userMessage is
     * shown in the toast.
     */
    private fun failWebBundleInstall(logMessage: String, userMessage: String = "Update install failed.") {
        Log.w("WebBundle", logMessage)
        dispatchWebBundleInstallFailed(logMessage)
        runOnUiThread {
            Toast.makeText(this, userMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called from download callbacks. All UI work is moved to the UI thread. clearCache(true) also
     * removes the cache files on disk before the start page reloads.
     */
    private fun completeWebBundleInstall(applied: Boolean, packageVersion: String, forceReload: Boolean) {
        if (!applied) {
            failWebBundleInstall("Failed to activate staging bundle for version $packageVersion")
            return
        }

        runOnUiThread {
            Toast.makeText(this, "Update installed.", Toast.LENGTH_SHORT).show()
            if (forceReload) {
                val targetUrl = resolveStartPageUrl()
                myWebView.clearCache(true)
                myWebView.loadUrl(targetUrl)
            }
        }
    }

    /**
     * This flow handles a JSON package with base64 or text file entries. It downloads on OkHttp's
     * thread, checks the SHA-256 of the raw body, parses the JSON, writes the files into a new
     * staging folder and then activates it. Any failure is reported to the page and shown in a
     * toast.
     */
    private fun downloadAndApplyWebBundlePackage(
        packageUrl: String,
        bundleVersion: String,
        checksumSha256: String,
        forceReload: Boolean
    ) {
        val request = Request.Builder()
            .url(packageUrl)
            .get()
            .build()
        OkHttpClient.Builder().build().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                failWebBundleInstall("Bundle download failed: ${e.message}", "Update download failed.")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    if (!resp.isSuccessful) {
                        failWebBundleInstall("Bundle download HTTP ${resp.code}", "Update download failed.")
                        return
                    }

                    val bodyBytes = resp.body?.bytes()
                    if (bodyBytes == null || bodyBytes.isEmpty()) {
                        failWebBundleInstall("Bundle download returned empty body")
                        return
                    }

                    // A blank checksum skips verification. Otherwise the hash covers the raw
                    // downloaded bytes, before any decoding.
                    if (checksumSha256.isNotBlank()) {
                        val actual = sha256Hex(bodyBytes)
                        if (!checksumSha256.equals(actual, ignoreCase = true)) {
                            failWebBundleInstall("Bundle checksum mismatch for version $bundleVersion")
                            return
                        }
                    }

                    val jsonText = try {
                        String(bodyBytes, StandardCharsets.UTF_8)
                    } catch (error: Exception) {
                        failWebBundleInstall("Bundle decode failed: ${error.message}")
                        return
                    }
                    if (jsonText.isBlank()) {
                        failWebBundleInstall("Bundle JSON payload is blank")
                        return
                    }

                    val payload = try {
                        JSONObject(jsonText)
                    } catch (error: Exception) {
                        failWebBundleInstall("Bundle JSON parse failed: ${error.message}")
                        return
                    }

                    // The package's own version wins over the argument. For example, an argument
                    // of 3 with "version":"3.1" in the payload installs 3.1. The argument is used
                    // only when the key is absent.
                    val packageVersion = payload.optString("version", bundleVersion).trim()
                    val files = payload.optJSONArray("files") ?: JSONArray()
                    if (packageVersion.isBlank() || files.length() == 0) {
                        failWebBundleInstall("Bundle JSON missing version/files")
                        return
                    }

                    val rootDir = webBundleRootDir()
                    if (!rootDir.exists()) {
                        rootDir.mkdirs()
                    }

                    val stagingDir = File(rootDir, "staging_${System.currentTimeMillis()}")
                    if (stagingDir.exists()) {
                        stagingDir.deleteRecursively()
                    }
                    if (!stagingDir.mkdirs()) {
                        failWebBundleInstall("Failed to create staging directory")
                        return
                    }

                    if (!writeWebBundleFiles(stagingDir, files)) {
                        stagingDir.deleteRecursively()
                        failWebBundleInstall("Failed to write staged bundle files")
                        return
                    }

                    // The optional delete array is passed on, so files removed in this version are
                    // pruned from current after the swap.
                    val applied = activateStagingBundle(stagingDir, packageVersion, payload.optJSONArray("delete"))
                    completeWebBundleInstall(applied, packageVersion, forceReload)
                }
            }
        })
    }

    /**
     * Unlike the JSON flow, the zip is laid over a copy of the current bundle, or over all
     * packaged assets when there is none. That lets the zip carry only changed files. The version
     * comes from the argument, and no delete list applies.
     */
    private fun downloadAndApplyWebBundleZipPackage(
        packageUrl: String,
        bundleVersion: String,
        checksumSha256: String,
        forceReload: Boolean
    ) {
        val request = Request.Builder()
            .url(packageUrl)
            .get()
            .build()
        OkHttpClient.Builder().build().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                failWebBundleInstall("ZIP download failed: ${e.message}", "Update download failed.")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    if (!resp.isSuccessful) {
                        failWebBundleInstall("ZIP download HTTP ${resp.code}", "Update download failed.")
                        return
                    }

                    val bodyBytes = resp.body?.bytes()
                    if (bodyBytes == null || bodyBytes.isEmpty()) {
                        failWebBundleInstall("ZIP download returned empty body")
                        return
                    }

                    if (checksumSha256.isNotBlank()) {
                        val actual = sha256Hex(bodyBytes)
                        if (!checksumSha256.equals(actual, ignoreCase = true)) {
                            failWebBundleInstall("ZIP checksum mismatch for version $bundleVersion")
                            return
                        }
                    }

                    val rootDir = webBundleRootDir()
                    if (!rootDir.exists()) {
                        rootDir.mkdirs()
                    }

                    val stagingDir = File(rootDir, "staging_${System.currentTimeMillis()}")
                    if (stagingDir.exists()) {
                        stagingDir.deleteRecursively()
                    }
                    if (!stagingDir.mkdirs()) {
                        failWebBundleInstall("Failed to create ZIP staging directory")
                        return
                    }

                    val currentDir = webBundleCurrentDir()
                    // Seeding must finish before extraction, so files in the zip overwrite the
                    // seeded copies and not the other way round.
                    val seeded = if (currentDir.exists()) {
                        copyDirectoryContents(currentDir, stagingDir)
                    } else {
                        copyBundledAssetsToDir("", stagingDir)
                    }
                    if (!seeded) {
                        stagingDir.deleteRecursively()
                        failWebBundleInstall("Failed to seed staging bundle")
                        return
                    }

                    if (!unzipIntoStaging(bodyBytes, stagingDir)) {
                        stagingDir.deleteRecursively()
                        failWebBundleInstall("ZIP extraction failed for version $bundleVersion")
                        return
                    }

                    val applied = activateStagingBundle(stagingDir, bundleVersion, null)
                    completeWebBundleInstall(applied, bundleVersion, forceReload)
                }
            }
        })
    }

    internal fun getCurrentVersionCode(): Long {
        // PackageInfoFlags is required from API 33. Older levels use the deprecated int-flag
        // overload.
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0)
        }
        // longVersionCode exists from API 28. Before that, the int versionCode is widened to Long.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
    }

    private fun getCurrentVersionName(): String {
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0)
        }
        // Falls back to "0" when the package has no version name.
        return packageInfo.versionName ?: "0"
    }

    /**
     * Example: with the last check at T and now at T plus 5 h, 5 h is less than 6 h, so an
     * unforced call returns. The timestamp is saved before the request, so a failed check also
     * waits out the interval.
     */
    private fun checkForAppUpdateIfNeeded(force: Boolean) {
        if (appUpdateCheckInFlight) return
        val prefs = getSharedPreferences(appUpdatePrefsName, MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (!force && now - prefs.getLong("last_update_check_at", 0L) < updateCheckIntervalMs) return
        appUpdateCheckInFlight = true
        prefs.edit().putLong("last_update_check_at", now).apply()
        val versionCode = getCurrentVersionCode()
        // The version code goes into the query string, along with the platform name.
        val url = "${ApiConfig.BASE_URL}/app-update".toHttpUrl().newBuilder()
            .addQueryParameter("platform", "android")
            .addQueryParameter("version_code", versionCode.toString())
            .build()
        OkHttpClient.Builder().build().newCall(Request.Builder().url(url).get().build())
            .enqueue(AppUpdateCheckCallback(this, versionCode, force, prefs, getCurrentVersionName()))
    }

    /**
     * The trimmed field and the prompt are stored before the permission check, because the
     * permission result path relaunches the scanner from these fields.
     */
    private fun startBarcodeScan(field: String, prompt: String) {
        val normalizedField = field.trim()
        if (normalizedField.isBlank()) return
        pendingScanField = normalizedField
        pendingScanPrompt = prompt
        val hasCamera = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasCamera) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                cameraPermissionRequestCode
            )
            return
        }
        launchBarcodeScanner(normalizedField, prompt)
    }

    private fun launchBarcodeScanner(field: String, prompt: String) {
        pendingScanField = field.trim()
        pendingScanPrompt = prompt

        val integrator = IntentIntegrator(this)
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
        // A blank prompt is replaced with "Scan code". The scan accepts all barcode formats, and
        // the result returns through onActivityResult.
        integrator.setPrompt(if (prompt.isBlank()) "Scan code" else prompt)
        integrator.setBeepEnabled(true)
        integrator.setOrientationLocked(false)
        integrator.setBarcodeImageEnabled(false)
        integrator.initiateScan()
    }

    /**
     * Sends a native:scanResult event. cancelled goes in as a bare boolean literal, and a null or
     * blank error is sent as an empty string.
     */
    private fun dispatchNativeScanResult(
        field: String,
        value: String,
        cancelled: Boolean,
        error: String?
    ) {
        val safeField = escapeJsValue(field)
        val safeValue = escapeJsValue(value)
        val safeError = escapeJsValue(error ?: "")
        val errorPayload = if (error.isNullOrBlank()) "error: ''" else "error: '$safeError'"
        val script = "window.dispatchEvent(new CustomEvent('native:scanResult', { detail: { field: '$safeField', value: '$safeValue', cancelled: $cancelled, $errorPayload } }));"
        runOnUiThread {
            myWebView.evaluateJavascript(script, null)
        }
    }

    /**
     * Prepares text for a single-quoted JS literal. For example, O'Neil followed by a newline
     * becomes O\'Neil\n. Carriage returns are dropped.
     */
    private fun escapeJsValue(value: String): String {
        return value
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "")
    }

    // Inner class to handle <input type="file"> from the WebView
    inner class MyWebChromeClient(
        private val activity: ComponentActivity
    ) : WebChromeClient() {

        /**
         * Holds at most one pending chooser callback, which onActivityResult answers and then
         * clears.
         */
        private var filePathCallback: ValueCallback<Array<Uri>>? = null

        @SuppressLint("QueryPermissionsNeeded")
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // Any earlier callback is answered with null first, so that request ends as cancelled
            // instead of staying open.
            this.filePathCallback?.onReceiveValue(null)
            this.filePathCallback = filePathCallback

            val intent = fileChooserParams.createIntent()
            try {
                activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE)
            } catch (e: ActivityNotFoundException) {
                // When no app can handle the intent, the callback is released and false is
                // returned, so the WebView treats the request as not handled.
                this.filePathCallback = null
                Toast.makeText(activity, "Cannot open file chooser", Toast.LENGTH_SHORT).show()
                return false
            }
            return true
        }

        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
                // Both a non-OK result and missing data pass null, which the WebView treats as a
                // cancelled choice.
                val results = if (resultCode == RESULT_OK && data != null) {
                    FileChooserParams.parseResult(resultCode, data)
                } else null
                filePathCallback?.onReceiveValue(results)
                filePathCallback = null
            }
        }

    }

    // JS <-> Android bridge
    inner class WebAppInterface {

        @JavascriptInterface
        fun openUrlExternally(url: String) {
            // The page can hand any URL string to the system. NEW_TASK is added so the viewer runs
            // outside this activity's task.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        }

        @JavascriptInterface
        fun getCurrentWebBundleVersion(): String {
            // Returns the stored active version, which is an empty string when none is recorded.
            return this@MainActivity.getCurrentWebBundleVersion()
        }

        @JavascriptInterface
        fun isRemoteWebBundleUpdatesEnabled(): Boolean {
            return false
        }

        @JavascriptInterface
        fun isBetaBuild(): Boolean {
            return true
        }

        @JavascriptInterface
        fun checkForNativeAppUpdate() {
            runOnUiThread {
                this@MainActivity.checkForAppUpdateIfNeeded(force = true)
            }
        }

        @JavascriptInterface
        fun installWebBundleUpdate(
            packageUrl: String,
            bundleVersion: String,
            checksumSha256: String,
            packageType: String,
            forceReload: Boolean
        ) {
            runOnUiThread {
                Toast.makeText(this@MainActivity, "Updates are disabled for this beta build.", Toast.LENGTH_SHORT).show()
            }
        }

        @JavascriptInterface
        fun saveBase64Image(base64: String, filename: String) {
            try {
                Log.d("WebAppInterface", "saveBase64Image called filename=$filename base64Length=${base64.length}")
                runOnUiThread { Toast.makeText(this@MainActivity, "Saving card: $filename", Toast.LENGTH_SHORT).show() }
                val imageBytes = Base64.decode(base64.substringAfter("base64,"), Base64.DEFAULT)

                val resolver = contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/School Reports")
                }

                // insert returns null when no media row can be created. That case gets its own
                // toast instead of an exception.
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

                if (uri != null) {
                    resolver.openOutputStream(uri)?.use {
                        it.write(imageBytes)
                    }
                    Log.d("WebAppInterface", "saveBase64Image saved successfully uri=$uri")
                    runOnUiThread {
                        Toast.makeText(this@MainActivity, "Card saved to Pictures/School Reports", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Log.e("WebAppInterface", "saveBase64Image failed: MediaStore insert returned null")
                    runOnUiThread { Toast.makeText(this@MainActivity, "Failed to save card: no media location", Toast.LENGTH_LONG).show() }
                }
            } catch (e: Exception) {
                Log.e("WebAppInterface", "saveBase64Image error for $filename", e)
                runOnUiThread { Toast.makeText(this@MainActivity, "Failed to save card: ${e.message}", Toast.LENGTH_LONG).show() }
                e.printStackTrace()
            }
        }

        @JavascriptInterface
        fun showToast(message: String) {
            Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun scanCode(field: String, prompt: String) {
            // The scanner needs the UI thread for permission requests and activity launch.
            runOnUiThread {
                startBarcodeScan(field, prompt)
            }
        }

        @JavascriptInterface
        fun startNotificationPolling(institutionUserId: String, userId: String, apiToken: String) {
            runOnUiThread {
                scheduleNotificationPolling(
                    context = this@MainActivity,
                    institutionUserId = institutionUserId,
                    userId = userId,
                    apiToken = apiToken
                )
            }
        }

        @JavascriptInterface
        fun registerFcmDevice(userId: String, institutionUserId: String, apiToken: String) {
            this@MainActivity.registerFcmDevice(userId, institutionUserId, apiToken)
        }

        @JavascriptInterface
        fun getFcmRegistrationDiagnostics(): String {
            val prefs = this@MainActivity.getSharedPreferences("gramia_fcm", MODE_PRIVATE)
            val token = prefs.getString("registration_token", "").orEmpty()
            return JSONObject().apply {
                // Before API 33, posting notifications needs no runtime permission, so it is
                // reported as granted.
                val hasNotificationPermission =
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                        ContextCompat.checkSelfPermission(
                            this@MainActivity,
                            Manifest.permission.POST_NOTIFICATIONS
                        ) == PackageManager.PERMISSION_GRANTED

                // A fixed literal, not read from the installed package.
                put("app_version", "2.9")
                put("package_name", packageName)
                put("notification_permission", hasNotificationPermission)
                put("token_available", token.isNotBlank())
                put("token_length", token.length)
                put(
                    "token_fingerprint",
                    if (token.isBlank()) JSONObject.NULL
                    else sha256Hex(token.toByteArray(StandardCharsets.UTF_8)).take(12)
                )
                // The defaults report not_attempted, with a zero time and code, when no attempt
                // was ever recorded.
                put("registration_status", prefs.getString("registration_status", "not_attempted"))
                put(
                    "registration_message",
                    prefs.getString("registration_message", "No registration attempt recorded.")
                )
                put("registration_checked_at", prefs.getLong("registration_checked_at", 0L))
                put("registration_http_code", prefs.getInt("registration_http_code", 0))
            }.toString()
        }

        @JavascriptInterface
        fun stopNotificationPolling() {
            NotificationPollingScheduler.cancel(this@MainActivity)
        }

        /**
         * The base64 is decoded, written as filename inside the app-specific external files
         * folder, then opened in a PDF viewer through FileProvider. Any exception ends in a toast.
         */
        @JavascriptInterface
        fun saveBase64PDF(base64: String, filename: String) {
            try {
                val pdfData = if (base64.contains("base64,")) base64.substringAfter("base64,") else base64
                val byteArray = Base64.decode(pdfData, Base64.DEFAULT)
                val baseDir = getExternalFilesDir(null)
                val file = File(baseDir, filename)
                val basePath = (baseDir ?: File("")).canonicalPath
                // Canonical paths resolve any ".." segments, so a name like ../x.pdf resolves
                // outside the base folder and is rejected with an IOException.
                if (!file.canonicalPath.startsWith(basePath + File.separator)) {
                    throw IOException("Invalid file name: $filename")
                }
                file.outputStream().use { it.write(byteArray) }

                // The authority must match the FileProvider declared as packageName.provider. The
                // read grant lets the viewer app open the content URI.
                val fileUri = FileProvider.getUriForFile(
                    this@MainActivity,
                    "${packageName}.provider",
                    file
                )
                val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(fileUri, "application/pdf")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(viewIntent)
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this@MainActivity, "Could not save or open the PDF: ${e.message}", Toast.LENGTH_LONG).show() }
                e.printStackTrace()
            }
        }

        @JavascriptInterface
        fun requestNotificationPermission() {
            this@MainActivity.requestNotificationPermissionIfNeeded()
        }

        @JavascriptInterface
        fun startBackgroundNotificationService(userId: String) {
            // The value passed in as userId is sent under the institution_user_id extra.
            val serviceIntent = Intent(this@MainActivity, NotificationService::class.java).apply {
                putExtra("institution_user_id", userId)
            }
            startService(serviceIntent)
        }

        @JavascriptInterface
        fun showNativeNotification(title: String, message: String) {
            NotificationUtils.ensureNotificationChannel(this@MainActivity)

            // The current time truncated to Int, meaning the low 32 bits of the milliseconds,
            // serves as the pending intent request code.
            val tapIntent = NotificationUtils.buildLaunchAppPendingIntent(
                this@MainActivity,
                System.currentTimeMillis().toInt()
            )

            val builder = NotificationCompat.Builder(this@MainActivity, "easiwrap_channel")
                .setSmallIcon(R.drawable.ic_notification_ee)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(tapIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)

            val notificationManagerCompat = NotificationManagerCompat.from(this@MainActivity)

            // Check permission; before API 33 there is none to ask for.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }

            // The id comes from the current time, so each call adds a new notification instead of
            // replacing the last one.
            notificationManagerCompat.notify(System.currentTimeMillis().toInt(), builder.build())
        }
    }
}
