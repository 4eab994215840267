package com.welmelix.app.core

/** A point in picture pixels. */
data class Pt(val x: Double, val y: Double)
