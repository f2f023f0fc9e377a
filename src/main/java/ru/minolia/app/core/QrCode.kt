package ru.minolia.app.core

import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.ByteMatrix
import com.google.zxing.qrcode.encoder.Encoder

/**
 * The module grid of a QR code, without its quiet zone: the drawing adds that.
 */
class QrCode private constructor(private val matrix: ByteMatrix) {
    /** Modules per side; the grid is square. */
    val size: Int get() = matrix.width

    fun isDark(x: Int, y: Int): Boolean = matrix.get(x, y).toInt() == 1

    companion object {
        /**
         * Medium error correction still scans off a TV screen at an angle. Null when the text does
         * not fit any QR version.
         */
        fun encode(text: String): QrCode? = try {
            QrCode(Encoder.encode(text, ErrorCorrectionLevel.M).matrix)
        } catch (_: WriterException) {
            null
        }
    }
}
