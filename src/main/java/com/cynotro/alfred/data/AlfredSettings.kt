package com.cynotro.alfred.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.cynotro.alfred.net.AlfredApi
import com.cynotro.alfred.net.ClientConfig
import com.cynotro.alfred.net.Endpoint
import com.cynotro.alfred.net.alfredJson

/**
 * What the app knows about its server, and the credential it uses there.
 *
 *  - **[baseUrl]**: which server every request goes to.
 *  - **[token]**: the bearer credential.
 *
 * Both live in EncryptedSharedPreferences. If that store cannot be opened, settings are kept in
 * memory only and [secureStorageUnavailable] is true.
 *
 * The server configuration is kept whole as a single nullable [ClientConfig], tied to the
 * [baseUrl] it was fetched for.
 */
class AlfredSettings internal constructor(
  private val prefs: SharedPreferences,
  /**
   * True when the encrypted store could not be opened and we are running on [InMemoryPrefs],
   * so nothing written here outlives the process.
   */
  val secureStorageUnavailable: Boolean = false,
) {
  private val lock = Any()

  /**
   * Applies a reviewed pairing: stores its base URL and, where it differs from what is held,
   * its token. Returns whether the stored token changed.
   */
  fun apply(change: Pairing.Review.Apply): Boolean = synchronized(lock) {
    val old = token
    val tokenLeaves = !ServerUrl.sameOrigin(change.baseUrl, baseUrl)

    val incoming = change.token?.trim()?.ifBlank { null }
    val next = when {
      // The change named its own credential.
      incoming != null -> incoming
      // No credential named: keep what we hold, but only on the same origin.
      else -> if (tokenLeaves) null else old
    }

    prefs.edit().run {
      putString(KEY_BASE_URL, change.baseUrl.trim().trimEnd('/'))
      // The legacy telephony values belonged to the old server.
      if (tokenLeaves) {
        remove(KEY_T3_URL)
        remove(KEY_PHONE)
      }

      val tokenChanged = next != old
      if (tokenChanged) {
        if (next == null) {
          remove(KEY_TOKEN)
        } else {
          putString(KEY_TOKEN, next)
        }
        // Admin rights granted to the old token do not carry over to a new one.
        forgetAdmin()
      }
      apply()
      tokenChanged
    }
  }

  /** Wipe the credential, along with the admin rights that came with it. */
  fun unpair(): Unit = synchronized(lock) {
    prefs.edit().remove(KEY_TOKEN).forgetAdmin().apply()
  }

  var baseUrl: String
    get() = prefs.getString(KEY_BASE_URL, null)
      ?.takeIf { it.isNotBlank() }
      ?: DEFAULT_BASE_URL
    set(value) = synchronized(lock) {
      prefs.edit()
        .putString(KEY_BASE_URL, value.trim().trimEnd('/'))
        .apply()
    }

  /** The banked server configuration, or null if nothing is banked, it was banked for a
   *  different base URL, or it no longer decodes. */
  var config: ClientConfig?
    get() {
      val raw = prefs.getString(KEY_CONFIG, null) ?: return null
      val forServer = prefs.getString(KEY_CONFIG_BASE, null) ?: return null
      val current = runCatching { AlfredApi.normalizeBase(forServer) == AlfredApi.normalizeBase(baseUrl) }
        .getOrDefault(false)
      // A config fetched for another server does not answer for this one.
      if (!current) return null
      return runCatching {
        alfredJson.decodeFromString(ClientConfig.serializer(), raw)
      }.getOrNull()
    }
    set(value) {
      val edit = prefs.edit()
      if (value == null) {
        edit.remove(KEY_CONFIG).remove(KEY_CONFIG_BASE)
      } else {
        edit.putString(KEY_CONFIG, alfredJson.encodeToString(ClientConfig.serializer(), value))
          .putString(KEY_CONFIG_BASE, baseUrl)
          // The config supersedes the legacy values.
          .remove(KEY_T3_URL)
          .remove(KEY_PHONE)
      }
      edit.apply()
    }

  /** From the config when there is one; otherwise the legacy pref. */
  val t3Url: String
    get() = config?.let { it.usableT3Url.orEmpty() }
      ?: legacy(KEY_T3_URL)?.trimEnd('/').orEmpty()

  val phoneNumber: String
    get() = config?.let { it.voiceNumber.orEmpty() }
      ?: legacy(KEY_PHONE).orEmpty()

  /** The zone from the config, or null when it names none. */
  val timezone: String?
    get() = config?.timezone?.takeIf { it.isNotBlank() }

  var token: String?
    get() = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
    set(value) = synchronized(lock) {
      prefs.edit()
        .apply {
          if (value.isNullOrBlank()) remove(KEY_TOKEN) else putString(KEY_TOKEN, value.trim())
        }
        .apply()
    }

  /**
   * A consistent snapshot of URL and credential, read under one lock so the two cannot come
   * from different writes.
   */
  fun endpoint(): Endpoint = synchronized(lock) { Endpoint(baseUrl, token) }

  val isPaired: Boolean get() = token != null

  // ── On-device prefs ──

  var callImmediately: Boolean
    get() = prefs.getBoolean(KEY_CALL_IMMEDIATELY, true)
    set(value) = prefs.edit().putBoolean(KEY_CALL_IMMEDIATELY, value).apply()

  /** Whether the notification rationale was already shown. Not whether permission was granted. */
  var notificationsAsked: Boolean
    get() = prefs.getBoolean(KEY_NOTIFICATIONS_ASKED, false)
    set(value) = prefs.edit().putBoolean(KEY_NOTIFICATIONS_ASKED, value).apply()

  /** How items are grouped; "category" unless set. */
  var groupingMode: String
    get() = prefs.getString(KEY_GROUPING, null) ?: "category"
    set(value) = prefs.edit().putString(KEY_GROUPING, value).apply()

  // ── Admin gating ──
  //
  // Whether to offer administration, as the server last said.
  var adminCapable: Boolean
    get() = prefs.getBoolean(KEY_ADMIN_CAPABLE, false)
    set(value) = prefs.edit().putBoolean(KEY_ADMIN_CAPABLE, value).apply()

  /** The admin features the server last granted. Empty when none are stored. */
  var adminFeatures: Set<String>
    get() = prefs.getStringSet(KEY_ADMIN_FEATURES, null)?.toSet().orEmpty()
    set(value) = prefs.edit().run {
      // An empty set is stored as no key at all.
      if (value.isEmpty()) remove(KEY_ADMIN_FEATURES) else putStringSet(KEY_ADMIN_FEATURES, value)
    }.apply()

  /** The newest version code the user has already been told about. */
  var notifiedUpdateCode: Int
    get() = prefs.getInt(KEY_NOTIFIED_UPDATE, 0)
    set(value) = prefs.edit().putInt(KEY_NOTIFIED_UPDATE, value).apply()

  /** Epoch millis of the last update check. */
  var lastUpdateCheckAt: Long
    get() = prefs.getLong(KEY_LAST_UPDATE_CHECK, 0L)
    set(value) = prefs.edit().putLong(KEY_LAST_UPDATE_CHECK, value).apply()

  /** A pre-config value, trimmed; null when absent or empty. */
  private fun legacy(key: String): String? =
    prefs.getString(key, null)?.trim()?.takeIf { it.isNotEmpty() }

  private fun SharedPreferences.Editor.forgetAdmin(): SharedPreferences.Editor =
    putBoolean(KEY_ADMIN_CAPABLE, false).remove(KEY_ADMIN_FEATURES)

  companion object {
    const val DEFAULT_BASE_URL = "https://203.0.113.12:6443"

    private const val FILE = "alfred-settings"
    private const val KEY_BASE_URL = "base_url"
    private const val KEY_TOKEN = "bearer_token"
    private const val KEY_CONFIG = "client_config"
    // The base_url [KEY_CONFIG] was fetched for; checked on every read.
    private const val KEY_CONFIG_BASE = "client_config_base"
    private const val KEY_T3_URL = "t3_url"
    private const val KEY_PHONE = "phone_number"
    private const val KEY_GROUPING = "grouping_mode"
    private const val KEY_ADMIN_CAPABLE = "admin_capable"
    private const val KEY_ADMIN_FEATURES = "admin_features"
    private const val KEY_CALL_IMMEDIATELY = "call_immediately"
    private const val KEY_NOTIFICATIONS_ASKED = "notifications_asked"
    private const val KEY_NOTIFIED_UPDATE = "notified_update_code"
    private const val KEY_LAST_UPDATE_CHECK = "last_update_check_at"
    // The unencrypted file of earlier builds, deleted once the encrypted store opens.
    private const val LEGACY_PLAIN_FILE = "alfred-settings-plain"
    private const val OPEN_ATTEMPTS = 2
    private const val TAG = "AlfredSettings"

    @Volatile
    private var instance: AlfredSettings? = null

    @Volatile
    private var testPrefs: ((Context) -> SharedPreferences)? = null

    fun get(context: Context): AlfredSettings =
      instance ?: synchronized(this) {
        instance ?: create(context.applicationContext).also { instance = it }
      }

    /** Makes [get] build its instance over the given preferences instead of the encrypted store. */
    internal fun useForTest(open: (Context) -> SharedPreferences) {
      testPrefs = open
    }

    private fun create(context: Context): AlfredSettings {
      testPrefs?.let { return AlfredSettings(it(context)) }
      return open(context) { openEncrypted(context) }
    }

    /**
     * Opens the encrypted store, trying [OPEN_ATTEMPTS] times; falls back to in-memory settings
     * when every attempt fails.
     */
    internal fun open(context: Context, encrypted: () -> SharedPreferences): AlfredSettings {
      var failure: Exception? = null
      repeat(OPEN_ATTEMPTS) {
        try {
          val prefs = encrypted()
          context.deleteSharedPreferences(LEGACY_PLAIN_FILE)
          return AlfredSettings(prefs)
        } catch (e: Exception) {
          failure = e
        }
      }
      Log.e(TAG, "Keystore unavailable (${failure?.javaClass?.simpleName}); settings are in memory only")
      return AlfredSettings(InMemoryPrefs(), true)
    }

    private fun openEncrypted(context: Context): SharedPreferences {
      val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
      return EncryptedSharedPreferences.create(
        context,
        FILE,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
      )
    }
  }
}
