package com.welmelix.app.core

import org.json.JSONObject

/** Feed payload: the slices, the last slice id, and the optional plan, server info and release. */
data class Feed(
  val items: List<FeedItem>,
  val lastId: Long,
  val plan: Plan?,
  val server: ServerInfo?,
  val release: JSONObject?,
) {
  companion object {
    /**
     * optJSONObject yields null when a key is absent or not an object, so plan, server and release
     * stay null. A missing "last_id" reads as 0.
     */
    fun from(j: JSONObject) = Feed(
      items = j.optJSONArray("items").mapObjects { FeedItem.from(it) },
      lastId = j.optLong("last_id"),
      plan = j.optJSONObject("plan")?.let { Plan.from(it) },
      server = j.optJSONObject("server")?.let { ServerInfo.from(it) },
      release = j.optJSONObject("release"),
    )
  }
}
