package com.welmelix.app.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import com.welmelix.app.R
import com.welmelix.app.core.ApiClient
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Account pictures: fetched off the main thread, decoded near the size they are shown at, and
 * kept in memory for the session. The fallback (the initial letter) shows until a picture is
 * there, and stays when there is none.
 */
object Avatars {
    private val pool: ExecutorService = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    /** By "size|url"; avatar URLs change on every upload, so nothing goes stale. */
    private val memory = LruCache<String, Bitmap>(32)

    /**
     * Show the picture at [url] in [image], decoded for [px] pixels. An empty [url] clears it and
     * shows [fallback]. The view is tagged with the url, so a late answer for an older url is
     * dropped.
     */
    fun load(image: ImageView, url: String, fallback: View?, px: Int) {
        image.setTag(R.id.avatar_url, url)
        val k = "$px|$url"
        val hit = if (url.isEmpty()) null else memory[k]
        if (hit != null) {
            show(image, hit, fallback)
            return
        }
        image.setImageDrawable(null)
        image.visibility = View.GONE
        fallback?.visibility = View.VISIBLE
        if (url.isEmpty()) return
        pool.execute {
            val bmp = fetch(url, px)
            if (bmp != null) memory.put(k, bmp)
            main.post {
                if (bmp != null && image.getTag(R.id.avatar_url) == url) show(image, bmp, fallback)
            }
        }
    }

    private fun show(image: ImageView, bmp: Bitmap, fallback: View?) {
        image.setImageBitmap(bmp)
        image.visibility = View.VISIBLE
        fallback?.visibility = View.GONE
    }

    /** Null when the picture cannot be fetched or decoded; the fallback then stays. */
    private fun fetch(url: String, px: Int): Bitmap? = try {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 30_000
        c.setRequestProperty("User-Agent", Session.agent())
        val token = Session.api.token
        if (token.isNotEmpty()) c.setRequestProperty(ApiClient.TOKEN_HEADER, token)
        val bytes = try {
            if (c.responseCode != 200) null else c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
        if (bytes == null) null else decode(bytes, px)
    } catch (_: Exception) {
        null
    } catch (_: OutOfMemoryError) {
        memory.evictAll()
        null
    }

    /** Decodes at the largest power-of-two reduction that still covers [px]. */
    private fun decode(bytes: ByteArray, px: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        while (px > 0 && minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= px) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
