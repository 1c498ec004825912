/*
 * Round-trips a URL through ReceiptQrCode.encode and ZXing's QR decoder, and checks that a longer
 * URL is refused.
 */
package com.ixvolix.cargo.print

import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.Decoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ReceiptQrCodeTest {
    @Test
    fun encodedUrlDecodesBackAndLongUrlsAreRefused() {
        val url = "https://wa.me/243800000000?text=Bonjour"
        val matrix = ReceiptQrCode.encode(url)
        val bits = BitMatrix(matrix.size)
        // Each row is a list of dark flags; BitMatrix.set takes x then y, hence col before row.
        matrix.forEachIndexed { row, cells -> cells.forEachIndexed { col, dark -> if (dark) bits.set(col, row) } }
        assertEquals(url, Decoder().decode(bits).text)
        // A 63-character URL is refused, while the 39-character one above fits.
        assertThrows(IllegalArgumentException::class.java) { ReceiptQrCode.encode("https://example.com/" + "x".repeat(43)) }
    }
}
