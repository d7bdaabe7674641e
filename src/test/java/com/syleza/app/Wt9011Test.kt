/*
 * Checks that Wt9011.parse finds the 0x55 0x61 header after junk, scales the nine little-endian
 * fields to units and rejects input with no header or a short frame.
 */
package com.syleza.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Wt9011Test {
    /**
     * Each value becomes two bytes, low byte first.
     */
    private fun le(vararg v: Int) = v.flatMap { listOf(it.toByte(), (it shr 8).toByte()) }

    @Test fun frameAfterJunkDecodesToUnits() {
        // 前面 3 字节杂波（含一个不完整的 0x55），随后一帧：加速度 8g/-8g/-16g，角速度 1000/-1/0 原始值，角度 90/0/-90°
        val frame = listOf<Byte>(0x55, 0x61) + le(16384, -16384, -32768, 16384, -1, 0, 16384, 0, -16384)
        val buf = (listOf<Byte>(0x01, 0x55, 0x02) + frame).toByteArray()
        // The third argument becomes tNanos unchanged.
        val s = Wt9011.parse(buf, buf.size, 42L)!!
        assertEquals(listOf(8f, -8f, -16f), listOf(s.ax, s.ay, s.az))
        // Gyro counts scale by 2000/32768 dps, so 16384 gives 1000 and -1 gives about -0.061;
        // acceleration uses 16 g and angles 180° over 32768.
        assertEquals(listOf(1000f, -2000f / 32768f, 0f), listOf(s.wx, s.wy, s.wz))
        assertEquals(listOf(90f, 0f, -90f), listOf(s.roll, s.pitch, s.yaw))
        assertEquals(42L, s.tNanos)
    }

    @Test fun noHeaderOrShortFrameGivesNull() {
        val noHeader = ByteArray(40) { 0x55 }
        // The buffer is all 0x55 with no 0x61 after any of them, so no header is found.
        assertNull(Wt9011.parse(noHeader, noHeader.size))
        val cut = ByteArray(30).also { it[15] = 0x55; it[16] = 0x61 }      // 头后只剩 15 字节
        assertNull(Wt9011.parse(cut, cut.size))
        val frame = ByteArray(20).also { it[0] = 0x55; it[1] = 0x61 }
        assertNull(Wt9011.parse(frame, 19))                                 // 只看前 len 字节
    }
}
