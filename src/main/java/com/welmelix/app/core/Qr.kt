package com.welmelix.app.core

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

/** A QR code's modules, [modules][y][x] true for dark, without the quiet zone. */
class Qr(val size: Int, val modules: Array<BooleanArray>) {
    companion object {
        fun encode(text: String): Qr {
            val m = Encoder.encode(text, ErrorCorrectionLevel.M, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")).matrix
            return Qr(m.width, Array(m.height) { y -> BooleanArray(m.width) { x -> m.get(x, y).toInt() == 1 } })
        }
    }
}
