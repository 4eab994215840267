/*
 * Splits a stream into fixed-size blocks, takes a SHA-256 of each block, and hashes those block
 * digests together into one content hash. hash reads the stream once, fills the digest up to each
 * block boundary, and reports running byte counts as each block closes. Result keeps the ordered
 * block hex digests, and its hash property recomputes contentHash from them on every access. The
 * remaining helpers cover hex encoding, decoding, buffer filling and skipping.
 */
package com.welmelix.app.core

import java.io.InputStream
import java.security.MessageDigest

/** Fixed-size blocks with per-block SHA-256 and a whole-file content hash. */
object BlockHasher {
    class Result(
        /** Per-block hex SHA-256, in order. */
        val hashes: List<String>,
        /** Total bytes consumed. */
        val bytes: Long,
    ) {
        /** Whole-file content hash (SHA-256 of the concatenated per-block digests). */
        val hash: String get() = contentHash(hashes)
    }

    fun hash(
        ins: InputStream,
        blockSize: Int,
        progress: (Long) -> Unit = {},
        cancelled: () -> Boolean = { false },
    ): Result {
        require(blockSize > 0) { "blockSize" }
        val hashes = ArrayList<String>()
        val digest = MessageDigest.getInstance("SHA-256")
        // The buffer never exceeds the block size, so a small block does not allocate 64 KiB.
        val buf = ByteArray(minOf(65536, blockSize))
        var inBlock = 0
        var bytes = 0L
        while (true) {
            if (cancelled()) throw CancelledException()
            // The read is capped at the room left in the current block, so no read crosses a
            // boundary; with blockSize 100000 the reads ask for 65536, then 34464.
            val n = ins.read(buf, 0, minOf(buf.size, blockSize - inBlock))
            if (n < 0) break
            if (n == 0) continue
            digest.update(buf, 0, n)
            inBlock += n
            bytes += n
            // digest() also resets the MessageDigest, so the next block starts fresh.
            if (inBlock == blockSize) {
                hashes.add(hex(digest.digest()))
                progress(bytes)
                inBlock = 0
            }
        }
        // A short final block still gets its own digest; empty input gives no hashes and zero
        // bytes.
        if (inBlock > 0) {
            hashes.add(hex(digest.digest()))
            progress(bytes)
        }
        return Result(hashes, bytes)
    }

    /** Whole-file content hash from per-block hashes. */
    fun contentHash(hashes: List<String>): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Hex digests are decoded back to raw bytes, so the content hash covers the digest bytes
        // and not their text.
        for (h in hashes) md.update(unhex(h))
        return hex(md.digest())
    }

    fun sha256Hex(buf: ByteArray, off: Int = 0, len: Int = buf.size): String {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(buf, off, len)
        return hex(md.digest())
    }

    /** Fill buf fully (loop) unless EOF; returns bytes read. */
    fun readBlock(ins: InputStream, buf: ByteArray): Int {
        var total = 0
        while (total < buf.size) {
            // Fewer than buf.size bytes come back only at end of stream.
            val n = ins.read(buf, total, buf.size - total)
            if (n < 0) break
            total += n
        }
        return total
    }

    /** Skip up to count bytes (skip may return short counts); returns bytes actually skipped. */
    fun skipFully(ins: InputStream, count: Long): Long {
        var remaining = count
        val scratch = ByteArray(8192)
        while (remaining > 0) {
            val skipped = ins.skip(remaining)
            if (skipped <= 0) {
                // When skip makes no progress, reading into scratch either advances the stream or
                // detects end of stream.
                val read = ins.read(scratch, 0, minOf(scratch.size.toLong(), remaining).toInt())
                if (read < 0) break
                remaining -= read
            } else remaining -= skipped
        }
        return count - remaining
    }

    private val HEX = "0123456789abcdef".toCharArray()
    fun hex(bytes: ByteArray): String {
        val out = CharArray(bytes.size * 2)
        for (i in bytes.indices) {
            val v = bytes[i].toInt() and 0xff
            // The high nibble comes first, in lowercase, so byte 0xA5 becomes "a5".
            out[i * 2] = HEX[v ushr 4]
            out[i * 2 + 1] = HEX[v and 0x0f]
        }
        return String(out)
    }
    fun unhex(s: String): ByteArray {
        val out = ByteArray(s.length / 2)
        for (i in out.indices)
            out[i] = ((Character.digit(s[i * 2], 16) shl 4) or Character.digit(s[i * 2 + 1], 16)).toByte()
        return out
    }
}
