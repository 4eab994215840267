package com.welmelix.app.core

/**
 * Resolve an entry's place in the library, and save edited content back to it
 * as a new version.
 */
object VersionSaver {
    class Place(val root: Root, val entry: Entry)

    /** Which library entry (and root) does this id belong to? */
    fun place(api: ApiClient, id: Long): Place {
        val j = api.info(id)
        /**
         * getJSONObject throws JSONException when the response lacks "root" or "entry".
         */
        return Place(Root.from(j.getJSONObject("root")), Entry.from(j.getJSONObject("entry")))
    }

    /**
     * Save [source] back as a new version on top of [base], with the standard
     * conflict flow (keep both on conflict).
     */
    fun save(
        api: ApiClient,
        blockSize: Int,
        source: UploadSource,
        root: String,
        parent: Long,
        name: String,
        base: String?,
        mtime: Long = System.currentTimeMillis(),
        keepBoth: Boolean = true,
        cancelled: () -> Boolean = { false },
    ): SaveResult {
        // One Uploader serves both the first attempt and the rename retry.
        val up = Uploader(api, blockSize)
        return try {
            val r = up.upload(source, root, parent, name, mtime,
                cancelled = cancelled, base = base)
            SaveResult(r.entry, keptBoth = false, changed = r.changed)
        } catch (e: ApiException) {
            // Only a "conflict" error with keepBoth set is retried; any other failure propagates
            // unchanged. The retry drops base and renames on conflict, so its entry may carry a
            // different name.
            if (e.key != "conflict" || !keepBoth) throw e
            // keep both: upload again, renaming on conflict
            val r = up.upload(source, root, parent, name, mtime,
                mode = "rename", cancelled = cancelled)
            SaveResult(r.entry, keptBoth = true, changed = r.changed)
        }
    }

    /**
     * Create a brand-new file from [source], renaming on conflict (keep both).
     */
    fun create(
        api: ApiClient,
        blockSize: Int,
        source: UploadSource,
        root: String,
        parent: Long,
        name: String,
    ): Entry =
        Uploader(api, blockSize)
            .upload(source, root, parent, name, System.currentTimeMillis(), mode = "rename")
            .entry
}
