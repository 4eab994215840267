package com.welmelix.app.core

import java.io.FileNotFoundException
import java.io.InputStream

/* Where an upload's data comes from. */
fun interface UploadSource {
    /**
     * A fun interface, so a lambda can act as a source; callers must handle the exception.
     */
    @Throws(FileNotFoundException::class)
    fun open(): InputStream
}
