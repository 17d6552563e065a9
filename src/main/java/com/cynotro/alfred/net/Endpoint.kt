package com.cynotro.alfred.net

/**
 * A resolved Alfred target: the base URL + optional token.
 */
data class Endpoint(val baseUrl: String, val token: String?)
