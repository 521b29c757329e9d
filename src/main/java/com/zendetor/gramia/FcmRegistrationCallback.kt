/*
 * Records the outcome of sending the FCM token to the server for one institution user account. A
 * network failure, an accepted registration and a rejection each go to the activity's
 * saveFcmRegistrationDiagnostic with a status label and a message. Responses also pass their HTTP
 * code. Success needs both a 2xx code and a JSON status of 1, and it marks the device as
 * registered for this session.
 */
package com.zendetor.gramia

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class FcmRegistrationCallback(
    private val activity: MainActivity,
    private val institutionUserId: String
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.saveFcmRegistrationDiagnostic(
            "network_error",
            e.message ?: "Device registration request failed."
        )
        Log.w("GramiaFCM", "FCM token registration request failed", e)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { r ->
            val body = r.body?.string().orEmpty()
            val registered = try {
                // An empty or non-JSON body counts as not registered instead of throwing.
                JSONObject(body).optInt("status", 0) == 1
            } catch (_: Exception) {
                false
            }
            if (r.isSuccessful && registered) {
                activity.fcmDeviceRegisteredThisSession = true
                activity.saveFcmRegistrationDiagnostic(
                    "registered",
                    "FCM token registered for account $institutionUserId.",
                    r.code
                )
                Log.i("GramiaFCM", "FCM token registered")
            } else {
                // The server's message is reused when the body parses as JSON; otherwise generic
                // text is recorded with the HTTP code.
                val message = try {
                    JSONObject(body).optString("message", "Registration was rejected.")
                } catch (_: Exception) {
                    "Registration was rejected."
                }
                activity.saveFcmRegistrationDiagnostic("rejected", message, r.code)
                Log.w("GramiaFCM", "FCM token registration was rejected (HTTP ${r.code})")
            }
        }
    }

}
