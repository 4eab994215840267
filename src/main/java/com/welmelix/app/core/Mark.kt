package com.welmelix.app.core

/** One annotation on a PDF page; positions and sizes are fractions of the page. */
sealed class Mark {
    /** A pen or highlighter stroke: [points] holds x,y pairs. */
    class Ink(val tool: String, val color: Int, val width: Float, val points: FloatArray) : Mark() {
        val highlighter get() = tool == "highlighter"
    }

    class Text(val x: Float, val y: Float, val text: String, val size: Float, val color: Int) : Mark()

    class Sign(val x: Float, val y: Float, val w: Float, val signature: Signature, val color: Int) : Mark()
}
