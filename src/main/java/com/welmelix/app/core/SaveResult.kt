/*
 * Carries a saved entry plus kept-both and changed outcome flags.
 */
package com.welmelix.app.core

class SaveResult(val entry: Entry, val keptBoth: Boolean, val changed: Boolean)
