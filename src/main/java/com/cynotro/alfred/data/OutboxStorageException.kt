package com.cynotro.alfred.data

import java.io.IOException

/** Thrown when the outbox cannot be loaded or saved. */
class OutboxStorageException(message: String, cause: Throwable? = null) : IOException(message, cause)
