package com.cynotro.alfred.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Client connection settings as delivered by the server.
 */
@Serializable
data class ClientConfig(
    val origin: String? = null,
    /** The T3 origin URL. */
    @SerialName("t3_url") val t3Url: String? = null,
    @SerialName("voice_number") val voiceNumber: String? = null,
    @SerialName("voice_number_display") val voiceNumberDisplay: String? = null,
    val timezone: String? = null,
    @SerialName("owner_name") val ownerName: String? = null,
    @SerialName("assistant_name") val assistantName: String = "Alfred",
    val features: List<String> = emptyList(),
) {
    /** T3 URL trimmed of whitespace and trailing slashes; `null` when missing or not http(s). */
    val usableT3Url: String?
        get() = t3Url
            ?.trim()
            ?.trimEnd('/')
            ?.takeIf {
                it.startsWith("https://", ignoreCase = true) ||
                    it.startsWith("http://", ignoreCase = true)
            }
}
