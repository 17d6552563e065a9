package com.cynotro.alfred.admin

// Status-light levels.
enum class Light { OK, WARN, BAD, UNKNOWN }
