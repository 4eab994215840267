package com.welmelix.app.core

import org.json.JSONArray
import org.json.JSONObject

/*
 * JSON readers for the parsers: a missing key or JSON null reads as empty or false, never as the
 * text "null" that optString gives.
 */

fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key)

@JvmName("strOf")
fun str(j: JSONObject, key: String): String = j.str(key)

/** true, a non-zero number, or the text "true"/"1". */
fun JSONObject.truthy(key: String): Boolean = when (val v = opt(key)) {
    is Boolean -> v
    is Number -> v.toDouble() != 0.0
    is String -> v == "true" || v == "1"
    else -> false
}

@JvmName("truthyOf")
fun truthy(j: JSONObject, key: String): Boolean = j.truthy(key)

/** The array's objects mapped in order; items that are not objects are skipped. */
fun <T> JSONArray?.mapObjects(map: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { optJSONObject(it)?.let(map) }
}

@JvmName("mapObjectsOf")
fun <T> mapObjects(a: JSONArray?, map: (JSONObject) -> T): List<T> = a.mapObjects(map)

/** The array's strings, JSON nulls left out. */
fun strings(a: JSONArray?): List<String> =
    if (a == null) emptyList() else (0 until a.length()).filter { !a.isNull(it) }.map { a.optString(it) }
