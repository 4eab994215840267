package com.welmelix.app.core

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicInteger

/**
 * Downloads a file into a temp part file and moves it into place once whole.
 *
 * It never reads the file again from the start: it resumes at the temp
 * file's current length (up front and on every retry) with a Range request.
 */
class Downloader(private val api: ApiClient) {

    var tries = 4
    var retryPauseMs = 800L

    /** Start offset of the most recent attempt. */
    @Volatile
    var lastFrom = 0L

    /** Range requests opened whose start offset > 0 - i.e. real resumes,
     *  not first fetches. */
    val rangeRequests = AtomicInteger(0)

    /**
     * Fetches [id] into [dest]. Progress is `(received, total)`; total is `-1`
     * until the size is known. The temp file used while downloading carries
     * [tag] in its name.
     */
    fun download(
        id: Long,
        dest: File,
        total: Long = -1L,
        tag: String = "",
        query: Map<String, String> = mapOf("dl" to "1"),
        progress: (Long, Long) -> Unit = { _, _ -> },
        cancelled: () -> Boolean = { false },
        verify: Pair<Int, String>? = null,
    ): Long {
        dest.parentFile?.mkdirs()
        val part = partFile(dest, tag)

        // Part files of the same name with a different tag are left over from
        // other downloads and are removed before fetching.
        dest.parentFile?.listFiles()?.forEach { candidate ->
            if (candidate != part && candidate.name.startsWith(dest.name + ".") && candidate.name.endsWith(".part")) {
                // A failed delete here is ignored.
                candidate.delete()
            }
        }

        var attempt = 0
        while (true) {
            // Checked before every attempt, retries included.
            if (cancelled()) throw CancelledException()
            try {
                if (fetch(id, part, total, query, progress, cancelled)) break
            } catch (e: IOException) {
                // Only an IOException counts toward tries. Each retry reads the part length again,
                // so it resumes rather than restarts.
                attempt++
                if (attempt >= tries) {
                    throw NetworkException("The download was interrupted (${e.message ?: e.javaClass.simpleName}).")
                }
                try {
                    // Pauses grow linearly. With the defaults that is 800, 1600 and 2400 ms before
                    // the second, third and fourth attempts, and the fourth failure throws.
                    Thread.sleep(retryPauseMs * attempt)
                } catch (_: InterruptedException) {
                    // An interrupt during the pause is treated as cancellation.
                    throw CancelledException()
                }
            }
        }

        if (verify != null) {
            // Hash the part before it replaces dest. On a mismatch the part is deleted so a later
            // call fetches everything again.
            val computed = FileInputStream(part).use { BlockHasher.hash(it, verify.first, cancelled = cancelled) }
            if (computed.hash != verify.second) {
                part.delete()
                throw ApiException("retry", "The download arrived damaged. Try again.")
            }
        }

        // Clear dest first so the rename does not meet an existing file.
        if (dest.exists() && !dest.delete()) {
            throw ApiException("write", "The file could not be saved on this device.")
        }
        // renameTo can fail, for example across file systems, so copy and then delete instead.
        if (!part.renameTo(dest)) {
            part.copyTo(dest, overwrite = true)
            part.delete()
        }
        return dest.length()
    }

    /** Where bytes are being gathered before the finished file takes their place. */
    fun partFile(dest: File, tag: String): File =
        File(dest.parentFile, "${dest.name}.${tag.ifEmpty { "x" }.take(12)}.part")

    /** @return true when the part file holds the whole file; failures are thrown. */
    @Throws(ApiException::class, IOException::class)
    private fun fetch(
        id: Long,
        part: File,
        total: Long,
        query: Map<String, String>,
        progress: (Long, Long) -> Unit,
        cancelled: () -> Boolean,
    ): Boolean {
        var from = if (part.exists()) part.length() else 0L
        // When the total is already known, a part file longer than that
        // cannot belong to this file: start over.
        if (total >= 0 && from > total) {
            part.delete()
            from = 0L
        }
        // A part already at the known total is whole, so no request is made.
        if (total >= 0 && from == total && part.exists()) return true

        lastFrom = from
        if (from > 0) rangeRequests.incrementAndGet()
        val conn = api.openFile(id, query, from)
        try {
            val code = conn.responseCode
            var received: Long
            when (code) {
                200, 206 -> {
                    val residual: Long
                    if (code == 200) {
                        // The whole file follows; start over.
                        from = 0L
                        residual = conn.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
                    } else {
                        // The server must resume exactly where the part file ends.
                        val contentRange = conn.getHeaderField("Content-Range") ?: ""
                        val startMatch = Regex("""bytes\s+(\d+)-""").find(contentRange)
                        val at = startMatch?.groupValues?.get(1)?.toLongOrNull()
                        // Writing from any other start would put bytes at the wrong offset.
                        // Throwing an IOException hands this to the retry loop.
                        if (at == null || at != from) {
                            throw IOException("unexpected range " + contentRange)
                        }
                        residual = conn.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
                    }
                    received = from
                    // A known total wins. Otherwise resuming at 1000 with Content-Length 500 gives
                    // 1500; with no header, progress gets -1.
                    val expectedTotal = if (total >= 0) total else if (residual >= 0) from + residual else -1L
                    RandomAccessFile(part, "rw").use { f ->
                        f.setLength(received)
                        f.seek(received)
                        val buf = ByteArray(64 * 1024)
                        conn.inputStream.use { input ->
                            while (true) {
                                if (cancelled()) throw CancelledException()
                                val n = input.read(buf)
                                if (n < 0) break
                                f.write(buf, 0, n)
                                received += n
                                progress(received, expectedTotal)
                            }
                        }
                    }
                    // A stream that ends before the announced length is a
                    // dropped connection; report it so the retry loop resumes
                    // from the length already on disk.
                    if (expectedTotal >= 0 && received < expectedTotal) {
                        throw IOException("connection closed early")
                    }
                   // With no known length, any end of stream counts as complete.
                   return true
                }
                401 -> throw ApiException("auth", "Sign in again.", 401)
                403, 404 -> throw ApiException("not_found", "This file does not exist any more.", code)
                416 -> {
                    // Nothing past what the part file already holds: done when
                    // the size was not known up front.
                    if (from > 0 && total < 0) return true
                    // The part cannot be trusted here. Deleting it makes the next attempt start at
                    // zero.
                    part.delete()
                    throw IOException("range not available")
                }
                else -> throw IOException("status $code")
            }
        } finally {
            // Runs on success and on every throw, including those from the status branches.
            conn.disconnect()
        }
    }
}
