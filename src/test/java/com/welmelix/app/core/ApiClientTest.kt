/*
 * Runs ApiClient against a JDK HttpServer on a free local port to check the request it sends and
 * how it turns replies into results or an ApiException. Each test calls client() once, which
 * installs a handler that counts hits and records the method, URI, token header and body in seen,
 * then starts the server; stop() shuts it down after each test. failure() makes one sync_info call
 * and returns the exception it must raise.
 */
package com.welmelix.app.core

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class ApiClientTest {
    /**
     * Port 0 lets the system pick a free port; the second 0 leaves the connection backlog at the
     * system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val hits = AtomicInteger()
    private var seen = ""

    /** Answers every request with [status] and [body] (null: no body). */
    private fun client(status: Int, body: String?): ApiClient {
        server.createContext("/") { ex: HttpExchange ->
            hits.incrementAndGet()
            val sent = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            seen = "${ex.requestMethod} ${ex.requestURI} ${ex.requestHeaders.getFirst(ApiClient.TOKEN_HEADER)} $sent"
            val bytes = body?.toByteArray() ?: ByteArray(0)
            // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of
            // unknown length.
            ex.sendResponseHeaders(status, if (body == null) -1 else bytes.size.toLong())
            if (body != null) ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
        server.start()
        // A retry base of 1 ms keeps the repeated 503 calls in busyServerIsRetriedThenNetwork from
        // slowing the run.
        return ApiClient("http://127.0.0.1:${server.address.port}/", "tok1").apply { retryBaseMs = 1 }
    }

    @After fun stop() = server.stop(0)

    private fun failure(c: ApiClient): ApiException {
        try { c.call("sync_info", JSONObject().put("id", 4)) } catch (e: ApiException) { return e }
        // fail never returns, but Kotlin cannot see that, so the throw lets the function end
        // without returning a value.
        fail("no exception"); throw AssertionError()
    }

    @Test fun cleanServerCutsEndpointsAndTrailingSlashes() {
        assertEquals("https://h", ApiClient.cleanServer("https://h/"))
        assertEquals("https://h.example", ApiClient.cleanServer("h.example/api.php?a=x"))
        assertEquals("http://h:8080/sub", ApiClient.cleanServer("http://h:8080/sub/index.php"))
        assertEquals("https://h/sub", ApiClient.cleanServer(" HTTPS://H/sub/index "))
        assertEquals("", ApiClient.cleanServer("ftp://x"))
        assertEquals("", ApiClient.cleanServer(null))
    }

    @Test fun actionIsPostedToApiPhpWithTheToken() {
        val c = client(200, """{"ok":true,"url":"u1"}""")
        assertEquals("u1", c.signedUrl(9))
        // The action travels in the a query parameter and the token in TOKEN_HEADER; signedUrl
        // puts the id and minutes = 60 in the JSON body.
        assertEquals("""POST /api.php?a=sync_file_url tok1 {"id":9,"minutes":60}""", seen)
    }

    @Test fun jsonErrorBecomesKeyMessageAndStatusWithoutRetry() {
        val e = failure(client(409, """{"ok":false,"error":"exists","message":"Taken."}"""))
        assertEquals(listOf("exists", "Taken.", "409"), listOf(e.key, e.message, e.status.toString()))
        // A single hit: a 409 with a JSON error is final and is not retried.
        assertEquals(1, hits.get())
    }

    @Test fun unauthorisedWithoutBodyIsAuth() {
        val e = failure(client(401, null))
        // Even with no body to name an error, status 401 alone marks the exception as an auth
        // failure.
        assertTrue(e.isAuth())
        assertEquals(401, e.status)
    }

    @Test fun busyServerIsRetriedThenNetwork() {
        val c = client(503, """{"ok":false,"error":"busy"}""")
        c.retries = 2
        val e = failure(c)
        assertTrue(e is NetworkException)
        assertEquals("network", e.key)
        // retries = 2 gives three requests in all, the first plus two retries; once they are used
        // up the 503 surfaces as a NetworkException keyed network, not the busy key from the body.
        assertEquals(3, hits.get())
    }
}
