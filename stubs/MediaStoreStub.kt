// Stand-in for Android's media provider (MediaStore, authority "media"), which Robolectric lacks.
package com.welmelix.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

/**
 * Items of every collection (`downloads`, `images`, `video`, ...: the path segment after the
 * volume) kept in memory, their bytes in files under the cache, or the pictures and videos of a
 * folder given by [addFolder] (the device's camera roll). Serves insert, openFile, update, delete,
 * and query of one item or of a whole collection, the latter filtered and sorted by one column
 * as camera backup asks ("date_added >= ?", "date_added ASC").
 */
class MediaStoreStub : ContentProvider() {

    class Item(val id: Long, val collection: String, val values: ContentValues, val file: File)

    val items = LinkedHashMap<Long, Item>()
    private var ids = 0L

    override fun onCreate() = true

    private fun collection(uri: Uri) = uri.pathSegments.getOrNull(1) ?: ""

    /** The item an item uri (`…/downloads/7`, `…/images/media/7`) names. */
    fun item(uri: Uri): Item? = uri.lastPathSegment?.toLongOrNull()?.let { synchronized(items) { items[it] } }

    override fun insert(uri: Uri, values: ContentValues?): Uri = synchronized(items) {
        val id = ++ids
        val file = File(context!!.cacheDir, "media-stub/$id").apply { parentFile!!.mkdirs(); createNewFile() }
        items[id] = Item(id, collection(uri), ContentValues(values ?: ContentValues()), file)
        ContentUris.withAppendedId(uri, id)
    }

    /** Adds each picture or video file in [dir] as an Images or Video row, its times from the file's mtime. */
    fun addFolder(dir: File) = synchronized(items) {
        for (f in dir.listFiles().orEmpty().sortedBy { it.name }) {
            val mime = MIMES[f.extension.lowercase()] ?: continue
            val v = ContentValues().apply {
                put("_display_name", f.name); put("mime_type", mime)
                put("date_added", f.lastModified() / 1000); put("date_modified", f.lastModified() / 1000)
                put("datetaken", f.lastModified())
            }
            val id = ++ids
            items[id] = Item(id, if (mime.startsWith("video/")) "video" else "images", v, f)
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(item(uri)?.file ?: throw FileNotFoundException(uri.toString()), ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val item = item(uri) ?: return 0
        values?.let { v -> item.values.putAll(v) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val item = item(uri) ?: return 0
        synchronized(items) { items.remove(item.id) }
        item.file.delete()
        return 1
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        var rows = if (uri.lastPathSegment?.toLongOrNull() != null) listOfNotNull(item(uri))
            else synchronized(items) { items.values.filter { it.collection == collection(uri) } }
        // The one form camera backup uses: "column >= ?" with its argument, sorted "column ASC|DESC".
        val where = selection?.let { Regex("^(\\w+) >= \\?$").find(it) }?.groupValues?.get(1)
        if (where != null) rows = rows.filter { (it.values.getAsLong(where) ?: 0L) >= args!![0].toLong() }
        val order = sort?.split(' ')
        if (order != null) rows = rows.sortedBy { it.values.getAsLong(order[0]) ?: 0L }
            .let { if (order.getOrNull(1) == "DESC") it.reversed() else it }
        val cols = projection ?: arrayOf("_id", "_display_name", "_size")
        return MatrixCursor(cols).apply {
            rows.forEach { r ->
                addRow(cols.map { c -> when (c) { "_id" -> r.id; "_size" -> r.file.length(); else -> r.values.get(c) } })
            }
        }
    }

    override fun getType(uri: Uri): String? = item(uri)?.values?.getAsString("mime_type")

    companion object {
        private val MIMES = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
            "webp" to "image/webp", "heic" to "image/heic", "mp4" to "video/mp4", "3gp" to "video/3gpp",
            "webm" to "video/webm", "mkv" to "video/x-matroska",
        )

        /** Registers a fresh stand-in for authority "media", as the system's provider would be. */
        fun install(): MediaStoreStub = Robolectric.buildContentProvider(MediaStoreStub::class.java).create("media").get()
    }
}
