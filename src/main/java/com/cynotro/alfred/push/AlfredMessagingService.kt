package com.cynotro.alfred.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM callbacks. Both hand straight over to [Push], which ignores them
 * while the app is unpaired.
 */
class AlfredMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) = Push.onNewToken(applicationContext, token)

    override fun onMessageReceived(message: RemoteMessage) {
        // Only the data map is handed over. Push decides whether it is paired and whether the
        // message parses.
        Push.onMessage(applicationContext, message.data)
    }
}
