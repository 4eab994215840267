package com.welmelix.app.core

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONArray
import org.json.JSONObject

/**
 * The parallel, block-addressed upload loop.
 *
 * Blocks are identified by their content hash; the commit reports which of them
 * the server still needs, and only those are sent.
 */
class Uploader(
    private val api: ApiClient,
    private val blockSize: Int,
    /** Blocks in flight at once. */
    private val parallel: Int = 2,
) {
    /** Attempts per block before a non-fatal error is given up on. */
    var blockTries = 3
    /** Pause before a block retry, multiplied by the attempt number. */
    var retryPauseMs = 700L

    /**
     * Upload a source, returning the committed entry. Blocks the server reports
     * as needed are sent and the commit repeated, at most three times.
     */
    fun upload(
        source: UploadSource,
        root: String,
        parent: Long,
        name: String,
        mtime: Long,
        mode: String = "",
        progress: Progress = Progress { _, _, _ -> },
        cancelled: () -> Boolean = { false },
        sizeHint: Long = -1L,
        base: String? = null,
    ): UploadResult {
        // An ApiException from hashing passes through unchanged; any other failure reading the
        // source becomes a read error.
        val scan = try {
            source.open().use { input ->
                BlockHasher.hash(
                    input, blockSize,
                    { done -> progress.on("hash", done, maxOf(sizeHint, done)) }, cancelled,
                )
            }
        } catch (e: ApiException) { throw e }
          catch (e: Exception) {
              throw ApiException("read", "The file could not be read. It may have been moved or changed.")
          }
        val hashes = scan.hashes
        val total = scan.bytes

        val ref = JSONObject()
            .put("root", root).put("parent", parent).put("name", name)
            .put("blocks", JSONArray(hashes)).put("bytes", total).put("mtime", mtime)
            .apply { if (mode.isNotEmpty()) put("mode", mode); base?.let { put("base", it) } }

        var sent = 0
        var resp = api.commit(ref)
        var attempts = 0
        while (true) {
            val needed = resp.optJSONArray("need")
            // A missing or empty need list means the server has every block.
            if ((needed?.length() ?: 0) <= 0) break
            if (cancelled()) throw CancelledException()
            // Each round sends blocks and commits again. A fourth round is refused so the loop
            // cannot run forever.
            attempts++
            if (attempts > 3) {
                throw ApiException("retry", "The upload could not be finished. Try again.")
            }
            val set = HashSet<String>()
            val arr = resp.getJSONArray("need")
            for (i in 0 until arr.length()) set.add(arr.getString(i))
            sent += sendBlocks(source, hashes, total, set, progress, cancelled)
            resp = api.commit(ref)
        }

        val entryJson = resp.optJSONObject("entry")
        // A conflict, or a response without an entry, means nothing was saved.
        if (resp.optBoolean("conflict") || entryJson == null) {
            throw ApiException(
                "conflict",
                "The file changed on the server at the same moment. Nothing was saved.",
                409,
                resp
            )
        }
        progress.on("send", total, total)
        return UploadResult(
            entry = Entry.from(entryJson),
            created = resp.optBoolean("created"),
            changed = resp.optBoolean("changed"),
            sentBlocks = sent,
            sentBytes = total,
        )
    }

    /**
     * Upload the needed blocks with a fixed pool of workers. One pass streams the
     * source, assigning each needed block to a free buffer and posting it
     * concurrently while the next block is read.
     */
    private fun sendBlocks(
        source: UploadSource,
        hashes: List<String>,
        total: Long,
        need: Set<String>,
        progress: Progress,
        cancelled: () -> Boolean,
    ): Int {
        // Unique, missing blocks only — a block shared by several positions goes once.
        val missing = LinkedHashMap<String, Int>()
        var missingBytes = 0L
        hashes.forEachIndexed { index, h ->
            if (need.contains(h) && !missing.containsKey(h)) {
                missing[h] = index
                missingBytes += blockLen(index, total)
            }
        }
        // The server asked for blocks that match none of ours, so sending again would not help.
        if (missing.isEmpty()) {
            throw ApiException("retry", "The upload could not be finished. Try again.")
        }

        // Progress starts from the bytes the server already has. With 10 MiB in total and 3 MiB
        // missing, it starts at 7 MiB.
        val sentBytes = AtomicLong(total - missingBytes)
        progress.on("send", sentBytes.get(), total)

        val workers = maxOf(1, minOf(parallel, missing.size))
        // A small pool of block-sized buffers: read fills a free one, a worker posts it
        // and returns it. Bounded memory — at most `workers` blocks resident.
        val maxLen = missing.values.maxOf { blockLen(it, total) }.toInt()
        val buffers = ArrayBlockingQueue<ByteArray>(workers).apply {
            repeat(workers) { add(ByteArray(maxLen)) }
        }
        val pool = Executors.newFixedThreadPool(workers)
        val error = AtomicReference<ApiException?>(null)
        val inflight = ArrayList<Future<*>>()

        try {
            source.open().use { stream ->
                var nextBlock = 0
                for ((hash, index) in missing) {
                    if (error.get() != null) break
                    if (cancelled()) throw CancelledException()
                    // Skip the gap up to this block with the stream (no file re-open).
                    val gap = (index - nextBlock).toLong() * blockSize
                    if (gap > 0) {
                        if (BlockHasher.skipFully(stream, gap) != gap) {
                            throw ApiException(
                                "read",
                                "The file changed while it was being read. Try again."
                            )
                        }
                    }
                    val len = blockLen(index, total).toInt()
                    // A null buffer means a worker has failed; reading stops and the error is
                    // raised below.
                    val buf = takeBuffer(buffers, error, cancelled) ?: break
                    // Read the block body (loop short reads).
                    var off = 0
                    while (off < len) {
                        val r = try {
                            stream.read(buf, off, len - off)
                        } catch (e: Exception) {
                            buffers.add(buf)
                            throw ApiException(
                                "read",
                                "The file could not be read. It may have been moved or changed."
                            )
                        }
                        // End of stream before len bytes leaves off short, which the check below
                        // reports as a changed file.
                        if (r < 0) break
                        off += r
                    }
                    // The stream now sits just past this block, whether or not the read came up
                    // short.
                    nextBlock = index + 1
                    // Hash the bytes again so that a file changed since the hashing pass is caught
                    // here, not stored under the wrong hash.
                    if (off != len || BlockHasher.sha256Hex(buf, 0, len) != hash) {
                        buffers.add(buf)
                        throw ApiException(
                            "read",
                            "The file changed while it was being read. Try again."
                        )
                    }
                    val fut = pool.submit(Runnable {
                        try {
                            postBlock(hash, buf, len, error, cancelled)
                            progress.on("send", sentBytes.addAndGet(len.toLong()), total)
                        } catch (e: ApiException) {
                            // Only the first error is kept; later ones are often knock-on effects.
                            error.compareAndSet(null, e)
                        } catch (e: Exception) {
                            error.compareAndSet(
                                null,
                                NetworkException("The server cannot be reached (${e.message ?: ""}).")
                            )
                        } finally {
                            // The buffer is always returned, even on failure, so the reading loop
                            // is never left waiting for one.
                            buffers.add(buf)
                        }
                    })
                    inflight.add(fut)
                }
            }
            // Wait for every worker, so no buffer is still in use after this returns.
            for (f in inflight) {
                try { f.get() } catch (e: Exception) {
                    error.compareAndSet(null, NetworkException("The upload was interrupted."))
                }
            }
        } catch (e: ApiException) {
            error.compareAndSet(null, e)
            // Reading stopped (source error/changed/cancel): drain in-flight workers
            // before propagating, so no buffer is still written after this returns.
            for (f in inflight) {
                try { f.get() } catch (_: Exception) {
                }
            }
        } finally {
            // Every future has been waited on by now, so this only releases the threads.
            pool.shutdownNow()
        }

        // Once cancelled, report the cancellation rather than whatever error the workers hit while
        // stopping.
        error.get()?.let { e ->
            throw if (cancelled() && e !is CancelledException) CancelledException() else e
        }
        // This counts unique blocks, not block positions.
        return missing.size
    }

    /** Borrow a free buffer, checking cancellation and abandoning if a worker failed. */
    private fun takeBuffer(
        buffers: ArrayBlockingQueue<ByteArray>,
        error: AtomicReference<ApiException?>,
        cancelled: () -> Boolean,
    ): ByteArray? {
        while (true) {
            // Polling with a timeout lets cancellation and worker errors be seen while every
            // buffer is in use.
            val buf = buffers.poll(250, TimeUnit.MILLISECONDS)
            if (buf != null) return buf
            if (error.get() != null) return null
            if (cancelled()) throw CancelledException()
        }
    }

    private fun postBlock(
        hash: String, buf: ByteArray, len: Int,
        error: AtomicReference<ApiException?>, cancelled: () -> Boolean,
    ) {
        var attempt = 0
        while (true) {
            if (cancelled()) throw CancelledException()
            // Stop retrying once another worker has failed.
            error.get()?.let { throw it }
            attempt++
            try {
                api.postBlock(hash, buf, len)
                return
            } catch (e: ApiException) {
                // Fatal keys, auth and quota errors are raised at once. Other errors are retried
                // until blockTries attempts have been made.
                if (FATAL.contains(e.key) || e.isAuth() || e.isQuota() || attempt >= blockTries) {
                    throw e
                }
                try {
                    // The pause grows with each attempt: 700 ms, then 1400 ms with the defaults.
                    Thread.sleep(retryPauseMs * attempt)
                } catch (_: InterruptedException) {
                    throw CancelledException()
                }
            }
        }
    }

    /** Length of block [index] in a stream of [total] bytes. */
    private fun blockLen(index: Int, total: Long): Long =
        minOf(total, (index + 1).toLong() * blockSize) - index.toLong() * blockSize

    fun interface Progress { fun on(phase: String, done: Long, total: Long) }

    companion object {
        private val FATAL = setOf("limit", "auth", "cancelled", "too_large", "storage", "feature", "read_only")
    }
}
