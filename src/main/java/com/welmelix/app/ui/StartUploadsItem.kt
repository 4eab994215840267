/*
 * Holds a picked entry together with its name, size and mtime values.
 */
package com.welmelix.app.ui

class StartUploadsItem(
    val pick: BrowseFragment.Picked,
    val name: String,
    val size: Long,
    val mtime: Long
)
