package com.welmelix.app.core

import com.welmelix.stubs.StubServer
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

/** The client's core against the stand-in server, over real HTTP on 127.0.0.1. */
class ServerWireTest {
    private lateinit var server: StubServer
    /**
     * The same device value is sent on every login, so the server sees one device; the later login
     * in twoFactorLoginWithTotp and the device name in versionsAndRestoreVersion depend on it.
     */
    private val device = DeviceId("android-0123456789abcdef0123456789abcdef", "Test phone", "1.0.0")

    @Before fun start() { server = StubServer(blockSize = 1024).start() }
    @After fun stop() { server.stop() }

    private fun signUp(email: String, base: String = server.url): ApiClient {
        val api = ApiClient(base)
        // sent reports that a code went out; lastCode reads that code back from the server so
        // verify can finish the account.
        assertTrue(api.register("Ann", email, "secret-pass", device).sent)
        api.verify(email, server.lastCode(email)!!, device)
        return api
    }

    private fun failure(block: () -> Unit): ApiException {
        try { block() } catch (e: ApiException) { return e }
        fail("no error"); throw IllegalStateException()
    }

    private fun upload(api: ApiClient, bytes: ByteArray, name: String, base: String? = null, mode: String = "") =
        Uploader(api, api.syncMe().blockSize).upload(BytesSource(bytes), "p", 0, name, 1_700_000_000_000, mode = mode, base = base)

    @Test fun registerVerifyAndLogin() {
        // A path prefix and a doubled slash in the address still reach the server.
        val api = signUp("a@x.org", "${server.url}//cloud/")
        assertTrue(api.token.isNotEmpty())
        val me = api.me()
        assertTrue(me.user.verified)
        assertTrue(me.plan.has("mobile_app"))
        assertFalse(me.plan.has("share_links"))
        // The block size comes from the server, here the 1024 given to StubServer at start.
        assertEquals(1024, me.server.blockSize)

        assertEquals("bad_login", failure { ApiClient(server.url).login("a@x.org", "wrong-pass", device) }.key)
        assertTrue(ApiClient(server.url).login("a@x.org", "secret-pass", device).token.isNotEmpty())

        ApiClient(server.url).register("Bob", "b@x.org", "secret-pass", device)
        val e = failure { ApiClient(server.url).login("b@x.org", "secret-pass", device) }
        assertEquals("unverified", e.key)
        // An unverified login fails with key unverified, and its data parses as CodeSent naming
        // the address the code went to.
        assertEquals("b@x.org", CodeSent.from(e.data).email)
    }

    @Test fun twoFactorLoginWithTotp() {
        signUp("a@x.org")
        val account = server.account("a@x.org")!!
        account.twofa = true
        val api = ApiClient(server.url)
        val e = failure { api.login("a@x.org", "secret-pass", device) }
        assertEquals("2fa", e.key)
        val step = TwoStep.from(e.data)
        assertTrue("totp" in step.methods)
        assertEquals("code", failure { api.login2fa(step.ticket, "totp", "000000x", false, device) }.key)

        // Computes the current TOTP by hand: HMAC-SHA1 over the 30-second step count as 8
        // big-endian bytes; the low four bits of the last byte give an offset, and four bytes from
        // there, top bit cleared, modulo 1 000 000 give the code.
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(account.totpSecret, "HmacSHA1")) }
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30_000).array())
        val o = h[19].toInt() and 0xf
        val code = (ByteBuffer.wrap(h, o, 4).int and 0x7fffffff) % 1_000_000
        // The true flag asks the server to trust this device, and the result shows two-step login
        // as enabled.
        assertTrue(api.login2fa(step.ticket, "totp", "%06d".format(code), true, device).twofaEnabled)
        // A ticket works only once: reusing it, even with a valid code, gives ticket_expired.
        assertEquals("ticket_expired", failure { api.login2fa(step.ticket, "totp", "%06d".format(code), false, device) }.key)
        // The trusted device skips the second step next time.
        assertTrue(ApiClient(server.url).login("a@x.org", "secret-pass", device).token.isNotEmpty())
    }

    @Test fun multiBlockUploadAndResumedDownload() {
        val api = signUp("a@x.org")
        val bytes = Random(1).nextBytes(3000)
        val up = upload(api, bytes, "big.bin")
        assertTrue(up.created)
        // 3000 bytes at 1024 per block makes three blocks: 1024, 1024 and 952.
        assertEquals(3, up.sentBlocks)
        assertEquals(3000L, up.entry.bytes)
        // The same content again adds nothing.
        assertFalse(upload(api, bytes, "big.bin").changed)

        val dir = Files.createTempDirectory("dl").toFile()
        val dl = Downloader(api)
        val whole = File(dir, "whole.bin")
        // verify pairs the block size with the expected hash, so the download is checked with the
        // same block scheme as the upload.
        dl.download(up.entry.id, whole, verify = 1024 to up.entry.hash)
        assertArrayEquals(bytes, whole.readBytes())

        val resumed = File(dir, "resumed.bin")
        // Seeding the part file for tag t with the first 1000 bytes makes the download resume with
        // one range request from byte 1000.
        dl.partFile(resumed, "t").writeBytes(bytes.copyOf(1000))
        dl.download(up.entry.id, resumed, tag = "t", verify = 1024 to up.entry.hash)
        assertEquals(1000L, dl.lastFrom)
        assertEquals(1, dl.rangeRequests.get())
        assertArrayEquals(bytes, resumed.readBytes())
        dir.deleteRecursively()
    }

    @Test fun staleBaseConflictsAndKeepBoth() {
        val api = signUp("a@x.org")
        val v1 = upload(api, "one".toByteArray(), "a.txt").entry
        // Saving with v1's hash as base replaces it in place: same id, no second file.
        val saved = VersionSaver.save(api, 1024, BytesSource("two".toByteArray()), "p", 0, "a.txt", v1.hash)
        assertFalse(saved.keptBoth)
        assertEquals(v1.id, saved.entry.id)

        // After that save v1.hash is stale, so an upload and a delete based on it are both refused
        // with conflict.
        assertEquals("conflict", failure { upload(api, "three".toByteArray(), "a.txt", base = v1.hash) }.key)
        assertEquals("conflict", failure { api.delete(v1.id, v1.hash) }.key)
        // VersionSaver meets the same conflict by keeping both: the new content goes to a (1).txt
        // while the file keeps two, as the last assert shows.
        val both = VersionSaver.save(api, 1024, BytesSource("three".toByteArray()), "p", 0, "a.txt", v1.hash)
        assertTrue(both.keptBoth)
        assertEquals("a (1).txt", both.entry.name)
        // rename mode takes the next free numbered name, a (2).txt, because a (1).txt is taken.
        assertEquals("a (2).txt", upload(api, "four".toByteArray(), "a.txt", mode = "rename").entry.name)
        assertArrayEquals("two".toByteArray(), server.bytes(v1.id))
    }

    @Test fun renameMoveCopyDeleteRestore() {
        val api = signUp("a@x.org")
        val dir = api.mkdir("p", 0, "Docs")
        val f = upload(api, "hello".toByteArray(), "note.txt").entry
        assertEquals("memo.txt", api.rename(f.id, "memo.txt").name)
        // move and copy both take the renamed file's id, so copying memo.txt into Docs next to
        // itself gives memo (1).txt.
        val moved = api.move(f.id, "p", dir.id)
        assertEquals("/Docs/memo.txt", moved.path)
        val copy = api.copy(f.id, "p", dir.id)
        assertEquals("memo (1).txt", copy.name)
        // Searching MEMO finds lower-case names, so search ignores case.
        assertEquals(listOf("memo (1).txt", "memo.txt"), api.search("MEMO").map { it.name }.sorted())

        // Deleting the folder counts as one item and trashes only it; the file inside then reads
        // as not_found, and both files come back with the folder on restore.
        assertEquals(1, api.delete(dir.id))
        assertTrue(api.list("p", 0).entries.isEmpty())
        assertEquals(listOf(dir.id), api.trash("p").map { it.id })
        assertEquals("not_found", failure { api.info(f.id) }.key)
        api.restore(dir.id)
        assertEquals(2, api.list("p", dir.id).entries.size)
        assertArrayEquals("hello".toByteArray(), server.bytes(copy.id))
    }

    @Test fun versionsAndRestoreVersion() {
        val api = signUp("a@x.org")
        val v1 = upload(api, "first".toByteArray(), "v.txt").entry
        upload(api, "second".toByteArray(), "v.txt", base = v1.hash)
        val versions = api.versions(v1.id)
        assertEquals(2, versions.versions.size)
        assertFalse(versions.history)
        assertTrue(versions.versions[0].current)
        assertEquals("Test phone", versions.versions[1].device)
        // versions[1] is the older save, so restoring it brings back the first content and its
        // hash.
        val back = api.restoreVersion(v1.id, versions.versions[1].id)
        assertEquals(v1.hash, back.hash)
        assertArrayEquals("first".toByteArray(), server.bytes(v1.id))
        // Restoring adds the old content as a new current version, so the list grows to three
        // rather than rewinding to one.
        assertEquals(3, api.versions(v1.id).versions.size)
    }

    @Test fun linksNeedThePlanFeature() {
        val api = signUp("a@x.org")
        val f = upload(api, "x".toByteArray(), "x.txt").entry
        val e = failure { api.linkCreate(f.id) }
        assertEquals("feature", e.key)
        // A feature error names the missing plan feature in feature; once share_links is on, a
        // password is still refused under its own feature, link_password.
        assertEquals("share_links", e.feature)
        server.account("a@x.org")!!.features["share_links"] = true
        assertEquals("link_password", failure { api.linkCreate(f.id, password = "pw") }.feature)
        // Link URLs are built on the server address followed by /s/.
        assertTrue(api.linkCreate(f.id).url.startsWith(server.url + "/s/"))
    }

    @Test fun revokedDeviceGetsAuth() {
        val api = signUp("a@x.org")
        val other = ApiClient(server.url)
        other.login("a@x.org", "secret-pass", DeviceId("android-ffff", "Tablet", "1.0.0"))
        val list = api.devices().devices
        assertEquals(2, list.size)
        // Revoking the other device makes its token fail as an auth error while this device keeps
        // working.
        api.deviceRevoke(list.first { !it.current }.id)
        assertTrue(failure { other.syncMe() }.isAuth())
        assertNotEquals(0, api.syncMe().blockSize)
    }
}
