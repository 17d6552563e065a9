/*
 * Serializable bounds for an admin integer field, checked inclusively when parsing.
 */
package com.cynotro.alfred.admin

import kotlinx.serialization.Serializable

/**
 * Both bounds default to zero, so a missing range accepts only 0.
 */
@Serializable
data class AdminIntRange(val min: Int = 0, val max: Int = 0)
