/*
 * Encodes a URL into a 33×33 QR matrix entirely in memory. The bytes become a byte-mode bitstream
 * padded to 64 data codewords. These are split into two blocks, each given 18 Reed-Solomon parity
 * codewords, and the blocks are interleaved. The function patterns are drawn first, and the
 * reserved grid they fill decides which cells the zigzag pass may write data into. Each of the
 * eight masks is then applied to a copy, and the copy with the lowest penalty score is returned.
 */
package com.ixvolix.cargo.print

/**
 * Local, offline QR Code encoder for the receipt URL.
 * Byte mode, version 4, error-correction level M supports at most 62 UTF-8 bytes.
 */
internal object ReceiptQrCode {
    const val SIZE = 33
    const val QUIET_ZONE = 4
    /**
     * Side length including the light border on both sides: 33 + 4 * 2 = 41.
     */
    const val TOTAL_MODULES = SIZE + QUIET_ZONE * 2

    private const val DATA_CODEWORDS = 64
    private const val ECC_CODEWORDS = 18
    private const val BLOCKS = 2
    /**
     * 64 + 18 * 2 = 100 codewords are placed in the symbol.
     */
    private const val TOTAL_CODEWORDS = DATA_CODEWORDS + ECC_CODEWORDS * BLOCKS

    fun encode(url: String): Array<BooleanArray> {
        val bytes = url.toByteArray(Charsets.UTF_8)
        // The limit follows from capacity: a 4-bit mode, an 8-bit count and 62 * 8 data bits total
        // 508 bits, which fits within 64 * 8 = 512.
        require(bytes.isNotEmpty() && bytes.size <= 62) {
            "Receipt QR URL must contain between 1 and 62 UTF-8 bytes for version 4/M"
        }

        val bits = ArrayList<Boolean>(DATA_CODEWORDS * 8)
        // Appends the low count bits of value, most significant first.
        fun append(value: Int, count: Int) {
            for (shift in count - 1 downTo 0) bits.add(((value ushr shift) and 1) != 0)
        }

        append(0b0100, 4)
        append(bytes.size, 8)
        bytes.forEach { append(it.toInt() and 0xff, 8) }
        // The terminator is up to four zero bits, shortened when capacity runs out; at 62 bytes,
        // 508 bits gain 4 zeros to reach 512.
        repeat(minOf(4, DATA_CODEWORDS * 8 - bits.size)) { bits.add(false) }
        while (bits.size % 8 != 0) bits.add(false)

        val data = IntArray(DATA_CODEWORDS)
        val dataUsed = bits.size / 8
        for (i in 0 until dataUsed) {
            for (bit in 0 until 8) {
                if (bits[i * 8 + bit]) data[i] = data[i] or (1 shl (7 - bit))
            }
        }
        var pad = 0
        // Unused codewords alternate 0xec and 0x11, starting with 0xec.
        for (i in dataUsed until data.size) {
            data[i] = if (pad++ % 2 == 0) 0xec else 0x11
        }

        val divisor = reedSolomonDivisor(ECC_CODEWORDS)
        // Block 0 takes data[0..32) and block 1 takes data[32..64), each producing 18 parity
        // bytes.
        val parity = Array(BLOCKS) { block ->
            val start = block * (DATA_CODEWORDS / BLOCKS)
            val end = start + DATA_CODEWORDS / BLOCKS
            reedSolomonRemainder(data.copyOfRange(start, end), divisor)
        }
        // Interleave data codewords, then error-correction codewords, across blocks
        val codewords = IntArray(TOTAL_CODEWORDS)
        var out = 0
        val blockData = DATA_CODEWORDS / BLOCKS
        // Output order is block0[0], block1[0], block0[1], and so on.
        for (i in 0 until blockData) for (block in 0 until BLOCKS) codewords[out++] = data[block * blockData + i]
        for (i in 0 until ECC_CODEWORDS) for (block in 0 until BLOCKS) codewords[out++] = parity[block][i]
        check(out == TOTAL_CODEWORDS)

        val modules = Array(SIZE) { BooleanArray(SIZE) }
        val reserved = Array(SIZE) { BooleanArray(SIZE) }
        // Out-of-range coordinates are ignored, so finder separators can spill past the edge;
        // every drawn cell is also marked reserved.
        fun set(x: Int, y: Int, dark: Boolean) {
            if (x !in 0 until SIZE || y !in 0 until SIZE) return
            modules[y][x] = dark
            reserved[y][x] = true
        }
        fun finder(cx: Int, cy: Int) {
            // Cells at Chebyshev radius 0, 1 and 3 are dark, radius 2 is light, and radius 4 is
            // the light separator.
            for (dy in -4..4) for (dx in -4..4) {
                val radius = maxOf(kotlin.math.abs(dx), kotlin.math.abs(dy))
                set(cx + dx, cy + dy, radius != 2 && radius != 4)
            }
        }
        finder(3, 3); finder(SIZE - 4, 3); finder(3, SIZE - 4)
        // Timing lines run along row and column 6 between the finders, dark at even indices.
        for (i in 8..24) {
            set(6, i, i % 2 == 0)
            set(i, 6, i % 2 == 0)
        }
        val alignX = 26
        val alignY = 26
        for (dy in -2..2) for (dx in -2..2) {
            val dark = maxOf(kotlin.math.abs(dx), kotlin.math.abs(dy)) != 1
            set(alignX + dx, alignY + dy, dark)
        }
        // Mask 0 is drawn only to reserve the format cells; each candidate redraws them with its
        // own mask.
        drawFormat(modules, reserved, 0)

        // Zigzag placement of codeword bits in two-column strips, skipping the vertical timing column
        var bitIndex = 0
        var right = SIZE - 1
        while (right >= 1) {
            if (right == 6) right--
            for (vert in 0 until SIZE) {
                // The strip direction alternates: right = 32 gives (33 and 2) == 0, so it fills
                // bottom to top; right = 30 fills top to bottom.
                val y = if (((right + 1) and 2) == 0) SIZE - 1 - vert else vert
                for (offset in 0..1) {
                    val x = right - offset
                    if (reserved[y][x]) continue
                    // Cells beyond the codeword bits stay light.
                    modules[y][x] = bitIndex < codewords.size * 8 &&
                        ((codewords[bitIndex ushr 3] ushr (7 - (bitIndex and 7))) and 1) != 0
                    bitIndex++
                }
            }
            right -= 2
        }
        // Every unreserved cell is visited, which is the 800 codeword bits plus 7 leftover cells.
        check(bitIndex == TOTAL_CODEWORDS * 8 + 7) { "QR layout error: placed $bitIndex bits" }

        // Pick the mask with the lowest penalty score
        var bestPenalty = Int.MAX_VALUE
        var bestModules: Array<BooleanArray>? = null
        for (mask in 0..7) {
            val candidate = Array(SIZE) { y -> modules[y].copyOf() }
            for (y in 0 until SIZE) for (x in 0 until SIZE) {
                // Only data cells are flipped; function patterns stay unmasked.
                if (!reserved[y][x] && maskApplies(mask, x, y)) candidate[y][x] = !candidate[y][x]
            }
            // A null reserved grid leaves the shared reservation map untouched.
            drawFormat(candidate, null, mask)
            val score = penalty(candidate)
            // Strict comparison keeps the lowest-numbered mask on ties.
            if (score < bestPenalty) {
                bestPenalty = score
                bestModules = candidate
            }
        }
        return checkNotNull(bestModules)
    }

    private fun drawFormat(modules: Array<BooleanArray>, reserved: Array<BooleanArray>?, mask: Int) {
        // BCH(15,5) format information for level M, XOR-masked
        var rem = mask
        // Level M contributes zero bits, so the 5-bit data is just the mask; this loop appends 10
        // zeros and reduces modulo 0x537 whenever bit 10 would be set.
        repeat(10) { rem = (rem shl 1) xor ((rem ushr 9) * 0x537) }
        val bits = ((mask shl 10) or rem) xor 0x5412
        fun put(index: Int, x: Int, y: Int) {
            modules[y][x] = ((bits ushr index) and 1) != 0
            reserved?.get(y)?.set(x, true)
        }
        // This first copy wraps around the top-left finder and skips the timing cells in row and
        // column 6.
        for (i in 0..5) put(i, 8, i)
        put(6, 8, 7); put(7, 8, 8); put(8, 7, 8)
        for (i in 9..14) put(i, 14 - i, 8)
        // The second copy is split: bits 0–7 run leftward along row 8 from the right edge, and
        // bits 8–14 run down column 8 near the bottom.
        for (i in 0..7) put(i, SIZE - 1 - i, 8)
        for (i in 8..14) put(i, 8, SIZE - 15 + i)
        // Cell (8, 25) is always dark, regardless of mask.
        modules[SIZE - 8][8] = true
        reserved?.get(SIZE - 8)?.set(8, true)
    }

    private fun maskApplies(mask: Int, x: Int, y: Int): Boolean = when (mask) {
        0 -> (x + y) % 2 == 0
        1 -> y % 2 == 0
        2 -> x % 3 == 0
        3 -> (x + y) % 3 == 0
        4 -> (x / 3 + y / 2) % 2 == 0
        5 -> ((x * y) % 2 + (x * y) % 3) == 0
        6 -> (((x * y) % 2 + (x * y) % 3) % 2) == 0
        7 -> (((x + y) % 2 + (x * y) % 3) % 2) == 0
        else -> error("Unknown QR mask $mask")
    }

    private fun penalty(m: Array<BooleanArray>): Int {
        var result = 0
        // Axis 0 scans row i, and axis 1 scans column i.
        fun at(axis: Int, i: Int, k: Int): Boolean = if (axis == 0) m[i][k] else m[k][i]
        for (axis in 0..1) {
            for (i in 0 until SIZE) {
                var run = 1
                for (j in 1 until SIZE) {
                    // A run of 5 or more scores run - 2, so a run of 7 adds 5.
                    if (at(axis, i, j) == at(axis, i, j - 1)) run++ else { if (run >= 5) result += run - 2; run = 1 }
                }
                if (run >= 5) result += run - 2
                // Matches dark-light-dark×3-light-dark with four light cells on at least one side;
                // cells beyond the edge count as light.
                for (j in 0 until SIZE - 6) {
                    if (at(axis, i, j) && !at(axis, i, j + 1) && at(axis, i, j + 2) && at(axis, i, j + 3) &&
                        at(axis, i, j + 4) && !at(axis, i, j + 5) && at(axis, i, j + 6) &&
                        ((j - 4 until j).none { it >= 0 && at(axis, i, it) } ||
                            (j + 7..j + 10).none { it < SIZE && at(axis, i, it) })
                    ) result += 40
                }
            }
        }
        for (y in 0 until SIZE - 1) for (x in 0 until SIZE - 1) {
            val color = m[y][x]
            // Each same-colour 2×2 square adds 3, and overlapping squares are counted separately.
            if (m[y][x + 1] == color && m[y + 1][x] == color && m[y + 1][x + 1] == color) result += 3
        }
        val dark = m.sumOf { row -> row.count { it } }
        // This scores 10 per whole 5% step away from half dark: 600 dark cells gives |12000 -
        // 10890| / 1089 = 1, so it adds 10.
        result += kotlin.math.abs(dark * 20 - SIZE * SIZE * 10) / (SIZE * SIZE) * 10
        return result
    }

    /**
     * Builds the product of (x - 2^i) for i from 0 to degree - 1, highest power first, omitting
     * the leading 1.
     */
    private fun reedSolomonDivisor(degree: Int): IntArray {
        val result = IntArray(degree)
        result[degree - 1] = 1
        var root = 1
        repeat(degree) {
            for (j in result.indices) {
                result[j] = multiply(result[j], root)
                if (j + 1 < degree) result[j] = result[j] xor result[j + 1]
            }
            root = multiply(root, 0x02)
        }
        return result
    }

    /**
     * Performs polynomial long division as a shift register; the remainder is the parity bytes.
     */
    private fun reedSolomonRemainder(data: IntArray, divisor: IntArray): IntArray {
        val result = IntArray(divisor.size)
        for (x in data) {
            val factor = result[0] xor x
            for (i in 0 until result.size - 1) result[i] = result[i + 1]
            result[result.lastIndex] = 0
            for (i in result.indices) result[i] = result[i] xor multiply(divisor[i], factor)
        }
        return result
    }

    // GF(256) multiplication modulo 0x11d
    private fun multiply(x: Int, y: Int): Int {
        var z = 0
        for (i in 7 downTo 0) {
            // Shifts left and folds bit 8 back with 0x11d. For example, multiply(0x80, 2) yields
            // 0x1d.
            z = (z shl 1) xor ((z ushr 7) * 0x11d)
            z = z xor (((y ushr i) and 1) * x)
        }
        return z
    }
}
