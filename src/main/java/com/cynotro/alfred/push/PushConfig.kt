package com.cynotro.alfred.push

import com.cynotro.alfred.BuildConfig
import com.google.firebase.FirebaseOptions

/**
 * The public identifiers of the app's Firebase project. Check [isConfigured]
 * before initializing Firebase: with empty IDs the build is unstamped.
 */
data class PushConfig(
    val projectId: String,
    val applicationId: String,
    val apiKey: String,
    val gcmSenderId: String,
) {
    /** True when Firebase can be initialized — every identifier is non-blank. */
    val isConfigured: Boolean
        get() =
            listOf(projectId, applicationId, apiKey, gcmSenderId)
                .all { it.isNotBlank() }

    /**
     * Builds the Firebase options from the four identifiers as they are. Call it only when
     * isConfigured is true, since empty identifiers are passed through unchecked.
     */
    fun options(): FirebaseOptions =
        FirebaseOptions.Builder()
            .setProjectId(projectId)
            .setApplicationId(applicationId)
            .setApiKey(apiKey)
            .setGcmSenderId(gcmSenderId)
            .build()

    companion object {
        /** An unconfigured config: every identifier is empty. */
        val NONE = PushConfig("", "", "", "")

        /** The identifiers of the Firebase project this build is stamped with. */
        fun fromBuildConfig(): PushConfig =
            PushConfig(
                projectId = BuildConfig.FIREBASE_PROJECT_ID,
                applicationId = BuildConfig.FIREBASE_APPLICATION_ID,
                apiKey = BuildConfig.FIREBASE_API_KEY,
                gcmSenderId = BuildConfig.FIREBASE_GCM_SENDER_ID,
            )
    }
}
