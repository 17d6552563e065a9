package com.cynotro.alfred.data

import android.content.Context
import com.cynotro.alfred.net.alfredJson
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException

/**
 * Small, atomic write-through JSON cache: one JSON file per list under [root].
 *
 * Writes go to a sibling temp file and rename into place, so a crash mid-write can
 * never leave a half-written file in place of the real one.
 */
class DiskCache(private val root: File) {

    /**
     * Every read, write and move runs under this lock, so a read never sees a
     * file that another command is in the middle of replacing.
     */
    private val mutex = Mutex()

    fun file(name: String): File = File(root, name)

    /**
     * Values only. A missing, unreadable or corrupt file reads as absent, exactly
     * like [readStrict]'s Missing, Unreadable and Corrupt collapsed.
     */
    suspend fun <T> read(name: String, serializer: KSerializer<T>): T? =
        (readStrict(name, serializer) as? DiskRead.Found)?.value

    /**
     * Distinguishes "nobody has cached this yet" from "something is wrong with
     * the cache", for callers where the difference matters.
     */
    suspend fun <T> readStrict(name: String, serializer: KSerializer<T>): DiskRead<T> = withContext(Dispatchers.IO) {
        mutex.withLock {
            val target = File(root, name)
            if (!target.exists()) return@withContext DiskRead.Missing
            val text = try {
                target.readText()
            } catch (e: IOException) {
                return@withContext DiskRead.Unreadable(e)
            }
            try {
                DiskRead.Found(alfredJson.decodeFromString(serializer, text))
            } catch (e: SerializationException) {
                DiskRead.Corrupt(e)
            } catch (e: IllegalArgumentException) {
                DiskRead.Corrupt(e)
            }
        }
    }

    /**
     * Throws on failure instead of swallowing it.
     */
    suspend fun <T> write(name: String, serializer: KSerializer<T>, value: T) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // FileOutputStream does not create directories, and the cache
            // directory does not exist before the first write.
            root.mkdirs()
            val target = File(root, name)
            val sibling = File(root, "$name.tmp")
            val bytes = alfredJson.encodeToString(serializer, value).toByteArray()
            // fd.sync() before the rename is what buys power-loss durability, not
            // just process-crash atomicity: without it the rename can reach disk
            // ahead of the data and a power cut leaves a zero-length file behind
            // the rename.
            FileOutputStream(sibling).use { out ->
                out.write(bytes)
                out.flush()
                out.fd.sync()
            }
            moveAtomically(sibling, target) // never leaves a half-written cache on disk
            syncDirectory()
        }
    }

    /**
     * Moves [name] aside under a `.corrupt-<stamp>` name so an unreadable cache
     * is preserved rather than destroyed. Returns the new file, or null when
     * there was nothing to move or the copy fallback failed.
     */
    suspend fun quarantine(name: String, stamp: Long): File? = withContext(Dispatchers.IO) {
        mutex.withLock {
            val target = File(root, name)
            if (!target.exists()) return@withContext null
            val aside = File(root, "$name.corrupt-$stamp")
            // A move is the right operation; a copy is only a fallback for when
            // the move fails.
            try {
                moveAtomically(target, aside)
                syncDirectory()
                return@withContext aside
            } catch (_: IOException) {
                // Fall through to copying; the original stays where it is.
            }
            runCatching {
                // Both ends in a use block, so neither stream leaks on an
                // exception mid-copy.
                FileInputStream(target).use { input ->
                    FileOutputStream(aside).use { out ->
                        input.copyTo(out)
                        out.flush()
                        out.fd.sync()
                    }
                }
                // Make the copy's directory entry durable.
                syncDirectory()
                aside
            }.getOrNull()
        }
    }

    /**
     * Lists the `.corrupt-<stamp>` copies [quarantine] left for [name], newest
     * first.
     */
    suspend fun quarantinedCopies(name: String): List<File> = withContext(Dispatchers.IO) {
        mutex.withLock { copiesOf(name) }
    }

    private fun copiesOf(name: String): List<File> {
        // Anchored at both ends and to digits alone, so neither `<name>.tmp`
        // nor a `.dismissed` copy matches, and no other name that merely
        // contains [name] is picked up.
        val pattern = Regex("^" + Regex.escape(name) + """\.corrupt-(\d+)$""")
        return (root.listFiles().orEmpty())
            .mapNotNull { f -> pattern.find(f.name)?.let { f to it.groupValues[1].toLongOrNull() } }
            // Newest stamp first; a stamp too large for a Long sorts as 0.
            .sortedByDescending { it.second ?: 0L }
            .map { it.first }
    }

    /**
     * Renames every quarantined copy of [name] to end in [DISMISSED], so
     * [copiesOf] no longer lists it while its bytes stay on disk.
     */
    suspend fun dismissQuarantined(name: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            for (copy in copiesOf(name)) {
                copy.renameTo(File(root, copy.name + DISMISSED))
            }
        }
    }

    suspend fun clear(name: String): Unit = withContext(Dispatchers.IO) {
        mutex.withLock { File(root, name).delete() }
    }

    private fun moveAtomically(from: File, to: File) {
        if (from.renameTo(to)) return
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: AtomicMoveNotSupportedException) {
            throw IOException("cannot replace ${to.name} atomically", e)
        }
    }

    /** Best effort: not every filesystem lets a directory be opened or forced. */
    private fun syncDirectory() {
        try {
            FileChannel.open(root.toPath(), StandardOpenOption.READ).use { it.force(true) }
        } catch (_: IOException) {
        } catch (_: UnsupportedOperationException) {
        }
    }

    companion object {
        const val TODOS = "todos.json"
        const val NOTES = "notes.json"
        const val QUICK_NOTES = "quick-notes.json"
        const val BRIEFINGS = "briefings.json"
        const val OUTBOX = "outbox.json"
        const val NOTIFIED = "notified.json"
        const val DISMISSED = ".dismissed"

        fun forContext(context: Context): DiskCache = DiskCache(File(context.applicationContext.filesDir, "cache"))
    }
}
