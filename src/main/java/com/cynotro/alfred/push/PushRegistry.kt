package com.cynotro.alfred.push

import android.content.Context
import android.content.SharedPreferences
import com.cynotro.alfred.net.AlfredApi
import java.security.MessageDigest

/**
 * Remembers a durable FCM registration without storing the bearer itself.
 * A hash of endpoint+bearer+token makes every pairing/token change register
 * again, while stable credentials skip re-registering until [REFRESH_MS] passes.
 */
class PushRegistry(
    private val prefs: SharedPreferences,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    fun isRegistered(baseUrl: String, bearer: String?, fcmToken: String): Boolean {
        val stored = prefs.getString(KEY, null) ?: return false
        // The stored value is "hash|millis". The limit of 2 keeps any later '|' inside the time
        // part, which then fails to parse.
        val parts = stored.split('|', limit = 2)
        val hash = parts[0]
        // A missing or unparsable time counts as 0, so the record reads as expired and the token
        // registers again.
        val at = parts.getOrNull(1)?.toLongOrNull() ?: 0L
        return hash == key(baseUrl, bearer, fcmToken) && clock() - at < REFRESH_MS
    }

    fun remember(baseUrl: String, bearer: String?, fcmToken: String) {
        prefs.edit()
            .putString(KEY, "${key(baseUrl, bearer, fcmToken)}|${clock()}")
            .apply()
    }

    fun forget() {
        prefs.edit().remove(KEY).apply()
    }

    companion object {
        private const val FILE = "alfred-push"
        private const val KEY = "registered"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
         */
        const val REFRESH_MS = 24L * 60L * 60L * 1_000L

        fun get(context: Context): PushRegistry =
            PushRegistry(context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE))

        /**
         * Hash endpoint+bearer+token, never store the bearer itself. The endpoint
         * is normalized when possible, so equivalent base URLs share one key.
         */
        internal fun key(baseUrl: String, bearer: String?, fcmToken: String): String {
            // If normalization throws, the raw URL is hashed, so that endpoint only matches its
            // exact spelling.
            val endpoint = runCatching { AlfredApi.normalizeBase(baseUrl) }.getOrDefault(baseUrl)
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("$endpoint\n${bearer.orEmpty()}\n$fcmToken".toByteArray(Charsets.UTF_8))
            // 32 digest bytes become 64 lowercase hex characters, never a '|', so the split in
            // isRegistered stays unambiguous.
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
