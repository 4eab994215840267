/*
 * Holds one feed slice; from reads exactly the nine keys that toJson writes, so an item converted
 * to JSON and back keeps its values.
 */
package com.welmelix.app.core

import org.json.JSONObject

/** One slice of the feed. */
data class FeedItem(
  val id: Long,
  val type: String,
  val title: String,
  val body: String,
  val url: String,
  val placement: String,
  val date: String,
  val ts: Long,
  val tag: String,
) {
  /** Round-trips through [from]. */
  fun toJson(): JSONObject = JSONObject()
    .put("id", id).put("type", type).put("title", title).put("body", body)
    .put("url", url).put("placement", placement).put("date", date).put("ts", ts).put("tag", tag)

  companion object {
    // Missing or non-numeric id and ts read as 0 through optLong.
    fun from(j: JSONObject) = FeedItem(
      id = j.optLong("id"), type = j.str("type"), title = j.str("title"), body = j.str("body"),
      url = j.str("url"), placement = j.str("placement"), date = j.str("date"),
      ts = j.optLong("ts"), tag = j.str("tag"),
    )
  }
}
