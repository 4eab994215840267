package com.welmelix.app.core

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/** An upload source backed by a file on disk. */
class FileSource(private val file: File) : UploadSource {
    /**
     * Each call opens a fresh stream; the caller must close it.
     */
    override fun open(): InputStream = FileInputStream(file)
}
