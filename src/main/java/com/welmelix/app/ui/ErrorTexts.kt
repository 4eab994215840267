package com.welmelix.app.ui

import android.content.Context

import com.welmelix.app.R
import com.welmelix.app.core.ApiException

/**
 * The server explains failures in English. Messages the server sends are matched
 * against this table and shown as the app's own text. A message that is not in the
 * table is shown as it came; a missing or empty one becomes the generic error.
 */
object ErrorTexts {
    /**
     * Keys must equal the server text exactly, including case and final punctuation. Any other
     * wording falls through and is shown in English as received.
     */
    private val known = mapOf(
        "Sign in again." to R.string.error_auth,
        "This is larger than the server takes." to R.string.err_too_large,
        "Too many requests. Wait a moment and try again." to R.string.err_too_many,
        "This preview is too large." to R.string.err_preview_large,
        "The file changed on the server. Nothing was deleted." to R.string.err_conflict_delete,
        "The download arrived damaged. Try again." to R.string.err_download_damaged,
        "The file could not be saved on this device." to R.string.error_save,
        "This file does not exist any more." to R.string.err_not_found,
        "The file could not be read. It may have been moved or changed." to R.string.err_read,
        "The upload could not be finished. Try again." to R.string.err_upload_retry,
        "The file changed on the server at the same moment. Nothing was saved." to
            R.string.err_conflict_save,
        "The file changed while it was being read. Try again." to R.string.err_read_changed,
        "The request failed." to R.string.err_request_failed,
        "Cancelled" to R.string.cancelled,
    )

    fun of(ctx: Context, e: ApiException): String {
        // A null or empty message becomes the generic error.
        val msg = e.message?.takeIf { it.isNotEmpty() } ?: return ctx.getString(R.string.error_generic)
        val res = known[msg]
        return if (res != null) ctx.getString(res) else msg
    }
}
