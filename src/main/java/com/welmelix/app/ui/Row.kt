package com.welmelix.app.ui

import com.welmelix.app.core.Entry
import com.welmelix.app.core.Root

/** One row for the file list: a logical entry plus where it lives. */
class Row(val entry: Entry, val root: Root? = null, val subtitle: String = "")
