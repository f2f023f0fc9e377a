package ru.minolia.app.core

import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.Decoder
import org.junit.Assert.assertEquals
import org.junit.Test

/** The TV draws exactly what isDark says, so a phone camera must read the link back from it. */
class QrCodeTest {
    @Test
    fun modulesDecodeBackToTheLink() {
        val link = "https://lim.minolia.test/tv?code=12345678"
        val code = QrCode.encode(link)!!
        val modules = BitMatrix(code.size)
        for (y in 0 until code.size) for (x in 0 until code.size) if (code.isDark(x, y)) modules.set(x, y)
        assertEquals(link, Decoder().decode(modules).text)
    }
}
