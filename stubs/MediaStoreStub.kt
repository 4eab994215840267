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
 * volume) kept in memory, their bytes in files under the cache. Serves insert, openFile, update,
 * delete, and query of one item or of a whole collection.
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

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(item(uri)?.file ?: throw FileNotFoundException(uri.toString()), ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val it = item(uri) ?: return 0
        values?.let { v -> it.values.putAll(v) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val it = item(uri) ?: return 0
        synchronized(items) { items.remove(it.id) }
        it.file.delete()
        return 1
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val rows = if (uri.lastPathSegment?.toLongOrNull() != null) listOfNotNull(item(uri))
            else synchronized(items) { items.values.filter { it.collection == collection(uri) } }
        // Images and video queries of a folder (selection, args, sort) filter and order rows here.
        val cols = projection ?: arrayOf("_id", "_display_name", "_size")
        return MatrixCursor(cols).apply {
            rows.forEach { r ->
                addRow(cols.map { c -> when (c) { "_id" -> r.id; "_size" -> r.file.length(); else -> r.values.get(c) } })
            }
        }
    }

    override fun getType(uri: Uri): String? = item(uri)?.values?.getAsString("mime_type")

    companion object {
        /** Registers a fresh stand-in for authority "media", as the system's provider would be. */
        fun install(): MediaStoreStub = Robolectric.buildContentProvider(MediaStoreStub::class.java).create("media").get()
    }
}
