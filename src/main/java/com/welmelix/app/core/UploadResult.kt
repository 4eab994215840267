/*
 * Holds one upload's outcome: entry, two flags, and counts of blocks and bytes sent.
 */
package com.welmelix.app.core

class UploadResult(
    val entry: Entry,
    val created: Boolean,
    val changed: Boolean,
    val sentBlocks: Int, val sentBytes: Long
)
