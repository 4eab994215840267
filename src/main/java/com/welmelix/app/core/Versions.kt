package com.welmelix.app.core

/** Version list of one file, with the version-history terms. */
data class Versions(val versions: List<Version>, val days: Int, val history: Boolean)
