// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push's data map and its optional
// notification payload (title and body), the members that Gramia reads.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification? = null
) {
    class Notification(val title: String?, val body: String?)
}
