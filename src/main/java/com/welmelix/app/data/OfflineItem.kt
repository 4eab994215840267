package com.welmelix.app.data

import com.welmelix.app.core.Entry

class OfflineItem(
    val entry: Entry,
    /** Tree root the item belongs to. */
    val root: String,
    /** Hash of the locally cached copy (so a mismatch triggers a refresh). */
    val haveHash: String,
) {
    /**
     * Becomes false as soon as the entry's hash changes, until done() stores the new hash.
     */
    val ready get() = haveHash == entry.hash
}
