package com.welmelix.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Thumbnail loading with a two-level cache: an in-memory LRU (bitmaps,
 * sized to the heap) and a disk cache under cacheDir/thumbs so previews
 * survive restarts. Keys include the file hash - changed files get fresh
 * thumbnails. The directory is part of Android's cache and may be cleared
 * by the system at any time (then everything is simply reloaded). Images
 * without a usable preview are remembered as "no preview" so they are not
 * requested again.
 */
object Thumbs {
    private val pool: ExecutorService = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())

    /**
     * One eighth of the max heap, capped at 48 MiB. A 256 MiB heap gives 32 MiB; a 512 MiB heap
     * gives 48 MiB.
     */
    private val memory = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 8).toInt().coerceAtMost(48 * 1024 * 1024)
    ) {
        // Measured in bytes to match the byte budget above.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /** Keys without a usable preview (this session). */
    private val noPreview = Collections.synchronizedSet(HashSet<String>())

    private fun dir(context: Context) = File(context.cacheDir, "thumbs").apply { mkdirs() }
    /**
     * For id 42 and size 128 this gives "42_<first 16 hash chars>_128", so each size is cached
     * separately.
     */
    private fun key(id: Long, hash: String, size: Int) = "${id}_${hash.take(16)}_${size}"

    /**
     * Load a thumbnail into [view]. The view is tagged with the key, so
     * recycled views never show the wrong picture. [done] reports whether a
     * thumbnail is displayed.
     */
    fun load(view: ImageView, id: Long, hash: String, size: Int, done: (Boolean) -> Unit = {}) {
        val k = key(id, hash, size)
        // Set before any early return, so an older pending load for this view fails the tag check.
        view.tag = k
        memory[k]?.let { view.setImageBitmap(it); done(true); return }
        if (k in noPreview) { done(false); return }
        val context = view.context.applicationContext
        pool.execute {
            val bmp = fetch(context, id, k, size)
            main.post {
                // If the view was rebound or cancelled, neither the bitmap nor done is delivered.
                if (view.tag == k) {
                    if (bmp != null) view.setImageBitmap(bmp)
                    done(bmp != null)
                }
            }
        }
    }

    /** Release the view tag so a still-running load never paints into a recycled view. */
    fun cancel(view: ImageView) { view.tag = null }

    private fun fetch(app: Context, id: Long, k: String, size: Int): Bitmap? {
        return try {
            val file = File(dir(app), "$k.jpg")
            // A zero-length file counts as missing and is downloaded again.
            val bytes: ByteArray? = if (file.exists() && file.length() > 0) file.readBytes()
                else Session.api.fetchBytes(id, mapOf("thumb" to size.toString()))?.also {
                    try { file.writeBytes(it) } catch (_: Exception) {}
                }
            // Marked for this session only; clear() resets the set.
            if (bytes == null) { noPreview += k; return null }
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            // Undecodable bytes are deleted from disk so they are not reused.
            if (bmp == null) { file.delete(); noPreview += k; return null }
            memory.put(k, bmp)
            bmp
        } catch (_: Exception) {
            // Other failures are not remembered and are retried on the next load.
            null
        } catch (e: OutOfMemoryError) {
            // Frees heap by dropping cached bitmaps. The key is not marked as having no preview.
            memory.evictAll()
            null
        }
    }

    /**
     * Counts only top-level files.
     */
    fun diskBytes(context: Context): Long =
        dir(context).listFiles()?.sumOf { it.length() } ?: 0

    fun clear(context: Context) {
        memory.evictAll()
        noPreview.clear()
        dir(context).deleteRecursively()
    }
}
