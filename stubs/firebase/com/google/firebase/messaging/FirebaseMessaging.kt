// Stand-in for Firebase Cloud Messaging's client (com.google.firebase:firebase-messaging), whose
// token needs Google's servers. Only the members that Gramia calls: getInstance() and token, a
// Task that completes with a token generated here once per process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class FirebaseMessaging private constructor() {
    private val generatedToken: String by lazy {
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        bytes.joinToString(separator = "") { "%02x".format(it) }
    }

    val token: Task<String>
        get() = Tasks.forResult(generatedToken)

    companion object {
        private val sharedInstance by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = sharedInstance
    }
}
