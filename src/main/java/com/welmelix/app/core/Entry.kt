/*
 * Represents a file or folder record from a server answer, built from JSON by from and written
 * back by toJson with the same snake-case keys. Derived properties compute the extension, the
 * display kind, the picture flag and a millisecond timestamp from the stored fields. kindOf
 * classifies an entry by matching its extension against the companion's sets, and list turns the
 * array under a given key into entries.
 */
package com.welmelix.app.core

import org.json.JSONObject

data class Entry(
  val id: Long, val parent: Long, val name: String, val dir: Boolean,
  val bytes: Long, val hash: String, val mtime: Long, val rev: Long, val modified: Long,
  val star: Boolean = false, val link: Boolean = false, val shared: Boolean = false,
  val root: String = "", val path: String = "",
  /** When the entry was deleted and by whom. */
  val deletedAt: Long = 0, val deletedBy: String = ""
) {
  /** Lower-case extension of the file name ("" for folders / extension-less files). */
  val ext: String
    get() {
      // Folders never have an extension, even when their name contains a dot.
      if (dir) return ""
      val i = name.lastIndexOf('.')
      // No dot (-1), a dot at index 0 or a dot at the end yields "": ".bashrc" and "notes." give
      // "", while "Photo.JPG" gives "jpg" and "a.tar.gz" gives "gz".
      return if (i <= 0 || i == name.length - 1) "" else name.substring(i + 1).lowercase()
    }

  val kind: String get() = kindOf(this)
  val isPicture: Boolean get() = !dir && ext in PICTURES
  /** The file's own timestamp (mtime) when known, else the server-modified time in milliseconds. */
  val whenMs: Long get() = if (mtime > 0) mtime else modified * 1000

  /** Round-trips through [from]. */
  fun toJson(): JSONObject = JSONObject()
    .put("id", id).put("parent", parent).put("name", name).put("dir", dir)
    .put("bytes", bytes).put("hash", hash).put("mtime", mtime).put("rev", rev).put("modified", modified)
    .put("star", star).put("link", link).put("shared", shared)
    .put("root", root).put("path", path)
    .put("deleted_at", deletedAt).put("deleted_by", deletedBy)

  companion object {
    /** Extension groups used by [kindOf]. */
    val PICTURES = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif", "avif")
    val VIDEOS = setOf("mp4", "m4v", "webm", "mov", "3gp", "mkv", "ogv")
    val AUDIO = setOf("mp3", "m4a", "wav", "ogg", "flac", "opus", "aac")
    val TEXT = setOf("txt", "log", "md", "csv", "json", "xml", "html", "css", "js",
      "kt", "java", "php", "py", "ini", "yml", "yaml", "srt", "vtt")
    val ARCHIVES = setOf("zip", "rar", "7z", "tar", "gz", "apk", "iso")
    val DOCS = setOf("doc", "docx", "odt", "rtf", "xls", "xlsx", "ods", "ppt", "pptx", "odp")

    // Checks run in order and the first matching set wins; pdf has no set of its own, and an
    // extension found in no set, including "", falls back to "file".
    fun kindOf(e: Entry): String {
      if (e.dir) return "folder"
      val x = e.ext
      return when {
        x in PICTURES -> "image"
        x in VIDEOS -> "video"
        x in AUDIO -> "audio"
        x == "pdf" -> "pdf"
        x in TEXT -> "text"
        x in ARCHIVES -> "archive"
        x in DOCS -> "doc"
        else -> "file"
      }
    }

    // Keys missing from the object read as 0 for the numeric fields through optLong.
    fun from(j: JSONObject) = Entry(
      id = j.optLong("id"), parent = j.optLong("parent"),
      name = j.str("name"), dir = j.truthy("dir"),
      bytes = j.optLong("bytes"), hash = j.str("hash"),
      mtime = j.optLong("mtime"), rev = j.optLong("rev"), modified = j.optLong("modified"),
      star = j.truthy("star"), link = j.truthy("link"), shared = j.truthy("shared"),
      root = j.str("root"), path = j.str("path"),
      deletedAt = j.optLong("deleted_at"), deletedBy = j.str("deleted_by")
    )

    fun list(answer: JSONObject, key: String = "entries"): List<Entry> =
      answer.optJSONArray(key).mapObjects { from(it) }
  }
}
