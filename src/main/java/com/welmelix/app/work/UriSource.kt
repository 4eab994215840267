package com.welmelix.app.work

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.welmelix.app.core.UploadSource
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

/** An upload source backed by a content:// or file:// URI. */
class UriSource(private val context: Context, private val uri: Uri) : UploadSource {
    /**
     * Each call opens a fresh stream; the caller must close it.
     */
    override fun open(): InputStream =
        context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())

    /** The size in bytes, or -1 when it is not known. */
    fun size(): Long {
        if (uri.scheme == "file") {
            val f = File(uri.path ?: return -1L)
            return if (f.isFile) f.length() else -1L
        }
        return try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else -1L
            } ?: -1L
        } catch (_: Exception) {
            -1L
        }
    }
}
