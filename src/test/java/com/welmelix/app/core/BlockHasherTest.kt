/*
 * Checks BlockHasher.hash, which reads a stream in fixed-size blocks and returns the hex SHA-256
 * of each block, the byte count, and a whole hash that is SHA-256 over the raw 32-byte block
 * digests in order, not over the data itself. sha() and hex() recompute those values independently
 * with MessageDigest so the results can be compared as strings.
 */
package com.welmelix.app.core

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BlockHasherTest {
    private fun sha(b: ByteArray, from: Int = 0, to: Int = b.size) =
        MessageDigest.getInstance("SHA-256").digest(b.copyOfRange(from, to))

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    @Test fun splitsIntoBlocksWithShorterLastAndHashesTheRawDigests() {
        // 100000 is larger than the 64 KiB read buffer, so every block takes two reads.
        val data = ByteArray(250_000) { (it * 31 + it / 7).toByte() }
        val r = BlockHasher.hash(ByteArrayInputStream(data), 100_000)
        // 250 000 bytes at 100 000 per block gives two full blocks and a last block of 50 000.
        val digests = listOf(sha(data, 0, 100_000), sha(data, 100_000, 200_000), sha(data, 200_000, 250_000))
        assertEquals(digests.map { hex(it) }, r.hashes)
        assertEquals(250_000L, r.bytes)
        val whole = MessageDigest.getInstance("SHA-256").apply { digests.forEach { update(it) } }.digest()
        assertEquals(hex(whole), r.hash)
    }

    @Test fun exactMultipleHasNoTrailingBlock() {
        val data = ByteArray(2048) { it.toByte() }
        val r = BlockHasher.hash(ByteArrayInputStream(data), 1024)
        assertEquals(listOf(hex(sha(data, 0, 1024)), hex(sha(data, 1024, 2048))), r.hashes)
    }

    @Test fun emptyInputHasNoBlocksAndTheEmptyHash() {
        val r = BlockHasher.hash(ByteArrayInputStream(ByteArray(0)), 1024)
        assertTrue(r.hashes.isEmpty())
        // With no blocks the whole hash is SHA-256 over zero digests, which equals the digest of
        // empty input.
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", r.hash)
    }

    @Test(expected = CancelledException::class)
    fun cancelledStops() {
        // With cancelled always true, hashing throws CancelledException instead of returning a
        // partial result.
        BlockHasher.hash(ByteArrayInputStream(ByteArray(10)), 4, cancelled = { true })
    }
}
