/*
 * Serves a byte array as an upload source, giving a new stream on each open.
 */
package com.welmelix.app.core

import java.io.ByteArrayInputStream
import java.io.InputStream

/** In-memory upload source. */
class BytesSource(private val bytes: ByteArray) : UploadSource {
    override fun open(): InputStream = ByteArrayInputStream(bytes)
}
