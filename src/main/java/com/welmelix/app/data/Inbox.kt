package com.welmelix.app.data

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.welmelix.app.core.Feed
import com.welmelix.app.core.FeedItem
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The inbox: notifications and news from the feed, stored locally together with the read and
 * notified markers.
 */
object Inbox {
    /** Everything up to this id has been seen. */
    private var seen = 0L

    /** Highest id already taken into account for notifications. */
    private var notified = 0L

    /**
     * This list's monitor also guards seen and notified.
     */
    private val items = ArrayList<FeedItem>()

    /** Number of items newer than [seen]. */
    val unread = MutableLiveData(0)

    private lateinit var file: File

    fun init(context: Context) {
        file = File(context.applicationContext.filesDir, "inbox.json")
        synchronized(items) {
            items.clear()
            try {
                if (file.exists()) {
                    val doc = JSONObject(file.readText())
                    seen = doc.optLong("seen")
                    notified = doc.optLong("notified")
                    val arr = doc.optJSONArray("items") ?: JSONArray()
                    for (i in 0 until arr.length()) items.add(FeedItem.from(arr.getJSONObject(i)))
                }
            } catch (e: Exception) {
                // A damaged file is deleted so it is not parsed again. The next save rewrites it.
                file.delete()
            }
        }
        post()
    }

    private fun save() {
        val arr = JSONArray(); items.forEach { arr.put(it.toJson()) }
        try {
            file.writeText(JSONObject().put("seen", seen).put("notified", notified).put("items", arr).toString())
        } catch (e: Exception) {
            // Saving is best effort.
        }
    }

    private fun post() { unread.postValue(synchronized(items) { items.count { it.id > seen } }) }

    fun all(): List<FeedItem> = synchronized(items) { ArrayList(items) }

    /**
     * Take a fresh feed from the server.
     *
     * Keeps its notifications and news and returns the notifications that have not been
     * announced yet.
     */
    fun take(feed: Feed): List<FeedItem> = synchronized(items) {
        val relevant = feed.items.filter { it.type == "notification" || it.type == "news" }
        val firstRun = notified == 0L && items.isEmpty()
        // News is kept but never announced. With nothing stored yet, nothing is announced.
        val fresh = if (firstRun) emptyList() else relevant.filter { it.id > notified && it.type == "notification" }

        // Replace instead of append.
        items.clear()
        // Only the 100 newest by id are kept.
        items.addAll(relevant.sortedByDescending { it.id }.take(100))
        // notified never goes down. Example: notified 40, lastId 55, newest item 52 gives 55.
        notified = maxOf(notified, feed.lastId, relevant.maxOfOrNull { it.id } ?: 0L)
        // First run: treat everything so far as read and announce nothing.
        if (firstRun) seen = notified
        save(); post()
        return@synchronized fresh
    }

    fun markAllRead() {
        synchronized(items) {
            // seen only advances to the highest stored id.
            seen = maxOf(seen, items.maxOfOrNull { it.id } ?: 0L)
            save()
        }
        post()
    }

    fun isUnread(item: FeedItem) = item.id > seen

    fun wipe() {
        // file may be unset if wipe runs before init.
        synchronized(items) { items.clear(); seen = 0L; notified = 0L; if (::file.isInitialized) file.delete() }
        post()
    }
}
