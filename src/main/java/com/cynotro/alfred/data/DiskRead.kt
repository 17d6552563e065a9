package com.cynotro.alfred.data

import java.io.IOException

/**
 * What a read of a file on disk found: a value, no file, content that could not be parsed, or
 * an I/O error.
 */
sealed interface DiskRead<out T> {
  data class Found<T>(val value: T) : DiskRead<T>

  data object Missing : DiskRead<Nothing>

  data class Corrupt(val error: Throwable) : DiskRead<Nothing>

  data class Unreadable(val error: IOException) : DiskRead<Nothing>
}
