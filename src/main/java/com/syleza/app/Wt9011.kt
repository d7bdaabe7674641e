/*
 * Decodes the byte buffer of one notification into a Sample. parse() scans for the first 0x55 0x61
 * header that has a full 20 bytes behind it. It reads nine little-endian signed 16-bit fields and
 * scales them to g, deg/s and degrees. The timestamp is the caller's nowNanos, not a device time.
 */
package com.syleza.app

/**
 * WT9011 协议解析。
 * 包：起始 0x55 0x61 + 加速度(3×int16) + 角速度(3×int16) + 角度(3×int16)，共 20 B。
 * 比例系数：16g / 2000°/s / 180°。
 */
object Wt9011 {
    const val SERVICE_UUID = "0000ffe5-0000-1000-8000-00805f9a34fb"
    const val NOTIFY_UUID = "0000ffe4-0000-1000-8000-00805f9a34fb"
    const val PACKET_LEN = 20

    class Sample(
        val ax: Float, val ay: Float, val az: Float,      // g
        val wx: Float, val wy: Float, val wz: Float,      // °/s
        val roll: Float, val pitch: Float, val yaw: Float, // °
        val tNanos: Long
    )

    /**
     * Example: lo 0x00, hi 0x80 gives 0x8000, which becomes −32768.
     */
    private fun i16(lo: Int, hi: Int): Int {
        val v = lo or (hi shl 8)
        return if (v >= 0x8000) v - 0x10000 else v
    }

    /** 在 buf 前 len 字节中找首个以 0x55 0x61 开头的完整 20B 帧并解析；找不到返回 null。 */
    fun parse(buf: ByteArray, len: Int, nowNanos: Long = System.nanoTime()): Sample? {
        if (len < PACKET_LEN) return null
        // Every start up to this index leaves 20 bytes, so a header nearer the end is skipped.
        val maxIdx = len - PACKET_LEN                    // last candidate start (inclusive)
        var off = -1
        for (i in 0..maxIdx) {
            if ((buf[i].toInt() and 0xFF) == 0x55 && (buf[i + 1].toInt() and 0xFF) == 0x61 && i + PACKET_LEN <= len) {
                off = i; break
            }
        }
        if (off < 0) return null

        fun u(i: Int) = buf[off + i].toInt() and 0xFF
        // Example: raw 16384 → 0.5 × 16 = 8 g; on the gyro fields the same raw value is 1000
        // deg/s.
        val axg = i16(u(2), u(3)) / 32768f * 16f
        val ayg = i16(u(4), u(5)) / 32768f * 16f
        val azg = i16(u(6), u(7)) / 32768f * 16f
        val wx = i16(u(8), u(9)) / 32768f * 2000f
        val wy = i16(u(10), u(11)) / 32768f * 2000f
        val wz = i16(u(12), u(13)) / 32768f * 2000f
        val roll = i16(u(14), u(15)) / 32768f * 180f
        val pitch = i16(u(16), u(17)) / 32768f * 180f
        val yaw = i16(u(18), u(19)) / 32768f * 180f
        // Samples only carry the time passed in, so the spacing SwingDetector sees reflects
        // arrival time.
        return Sample(axg, ayg, azg, wx, wy, wz, roll, pitch, yaw, nowNanos)
    }
}
