/*
 * Turns a stream of gyro samples into golf swing results: feed() waits until the angular speed
 * exceeds START_DPS, then adds up the turned angle and a sensor path length with a deadband, and
 * tracks the peak and the yaw rate near it. A swing ends after QUIET_MS below END_DPS or after
 * MAX_SWING_MS. A peak gate drops weak motion without a callback, and a path gate reports short
 * arcs through onReject. Passing swings get speed from peak rate × radiusM and direction from wz,
 * then go to onSwing. The detector then stays disarmed until arm() is called again.
 */
package com.syleza.app

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.hypot

/**
 * 挥杆检测 + 杆头速度 + 朝向：陀螺仪峰值角速度 × 半径 = 杆头速度，
 * 接近峰值帧的 wz 定朝向。
 */
class SwingDetector(
    /**
     * 峰值已够但被轨迹门拒回时触发（path=轨迹长度 m / dps=期间峰值角速度 deg/s / reason=拒因）。
     * 默认空实现：不接的调用方不影响行为。
     */
    private val onReject: (path: Float, dps: Float, reason: String) -> Unit = { _, _, _ -> },
    private val onSwing: (speedMph: Float, dirDeg: Float, club: Int) -> Unit,
) {
    // Raw peak in deg/s of the last swing. Both recorded swings and arc rejects set it, while
    // lastPeakFit holds the corrected peak used for mph.
    var lastPeakRaw = 0f
        private set
    var lastPeakFit = 0f
        private set
    /** 最近一次已记录挥杆是否峰值饱和；true 表示 lastPeakRaw 被量程盖平，mph 为推算值。 */
    var lastSaturated = false
        private set
    /** 最近一次成功挥杆使用的速度半径 r = 杆长 + ARM_OFFSET（m）。 */
    var lastRadiusM = 0f
        private set
    /** 最近一次 effectivePeakDps − peakDps；0 = 未饱和或未修正。 */
    var lastApexOffsetDps = 0f
        private set
    /** 最近一次挥杆的累积转角（deg）。 */
    var lastThetaDeg = 0f
        private set
    var lastPathLenM = 0f   // 实测轨迹长 m
        private set
    /** 最近一次未记录挥杆的拒因：arc/arc-partial=轨迹太短 / peak=峰值没够；成功时为空。 */
    var lastRejectReason = ""
        private set
    /** 累计被轨迹门拒回的次数。 */
    var rejectCount = 0
        private set
    // Kept in 0..CLUB_LEN_M.size-1 by setClub; both the path radius and the speed radius read it.
    private var clubIdx = 4              // 速度半径用杆长 CLUB_LEN_M[clubIdx]+ARM_OFFSET

    /** 当前生效的轨迹长度门槛（m）：动态值优先，否则按 partial / 完整挥杆取值。 */
    fun effectiveMinArcM(): Float =
        if (dynamicMinArcM > 0f) dynamicMinArcM else if (partialArm) MIN_ARC_PARTIAL_M else MIN_ARC_FULL_M

    /** 半挥模式：轨迹门改用 MIN_ARC_PARTIAL_M。 */
    @get:JvmName("isPartialArm")
    var partialArm = false

    // These setters write companion fields, so the thresholds change for every SwingDetector
    // instance.
    fun setMinArcFullM(m: Float) { MIN_ARC_FULL_M = m.coerceIn(0f, 30f) }
    fun setMinArcPartialM(m: Float) { MIN_ARC_PARTIAL_M = m.coerceIn(0f, 30f) }
    // Any value ≤ 0 turns the dynamic gate off, so effectiveMinArcM falls back to the partial or
    // full threshold.
    fun setDynamicMinArcM(m: Float) { dynamicMinArcM = if (m <= 0f) 0f else m.coerceIn(0f, 30f) }
    fun setClub(club: Int) { clubIdx = club.coerceIn(0, CLUB_LEN_M.size - 1) }
    fun getClub(): Int = clubIdx
    fun arm() { armed = true }
    // Drops a swing in progress without a callback; feed() will not start a new one until arm().
    fun disarm() { armed = false; inSwing = false }

    private var armed = true
    private var inSwing = false
    private var swingStartNs = 0L
    private var lastAboveNs = 0L
    private var lastNs = 0L
    private var peakDps = 0f
    private var thetaRad = 0f            // 挥杆期间累积转角（rad）
    private var pathLenM = 0f            // 扣除死区后的传感器轨迹长度（m），用于轨迹门
    private var peakTNs = 0L             // 峰值帧时刻
    private var impactYawRate = 0f
    private val gyroBias = FloatArray(3)
    private var biasN = 0
    // 峰值触及量程（≥SAT_LO）时置位，结算时改用推算峰值。
    private var saturated = false

    /** 回算峰值：饱和且有累积角时按 θ/THETA_RATIO 推算（不低于实测峰），否则实测峰 ×1.03。 */
    private fun effectivePeakDps(): Float {
        // Example when saturated: 900° turned / 0.426 ≈ 2113 deg/s, which beats a measured 1999
        // and sits under the 3200 cap.
        if (!saturated) return peakDps
        val thetaDeg = thetaRad * 180f / PI.toFloat()         // 累积角（deg）
        return if (thetaRad > 0f && THETA_RATIO > 0.05f) {
            val est = thetaDeg / THETA_RATIO
            maxOf(peakDps, est).coerceAtMost(3200f)
        } else {
            (peakDps * 1.03f).coerceAtMost(2800f)
        }
    }

    /** 采样流逐帧调用。返回 true 表示本帧结算完一杆。 */
    fun feed(s: Wt9011.Sample): Boolean {
        // Magnitude of the 3-axis rate, so the gates do not depend on how the sensor is mounted.
        val mag = hypot(hypot(s.wx.toDouble(), s.wy.toDouble()), s.wz.toDouble()).toFloat()
        // 静止时累积陀螺零偏，挥杆中不更新。
        if (!inSwing && mag < 40f) {
            gyroBias[0] += s.wx; gyroBias[1] += s.wy; gyroBias[2] += s.wz
            biasN = minOf(biasN + 1, 200)
        }
        // The first frame gets dt 0; 10 ms spacing gives 0.01 s; a 200 ms gap is clamped to 0.05 s
        // so a dropout cannot inflate θ or path.
        val dt = if (lastNs == 0L) 0f else ((s.tNanos - lastNs) / 1e9f).coerceIn(0f, 0.05f)
        lastNs = s.tNanos

        if (!inSwing) {
            // The start frame only seeds the peak and clears the running sums; integration begins
            // on the next frame.
            if (armed && mag > START_DPS) {
                inSwing = true; swingStartNs = s.tNanos; lastAboveNs = s.tNanos
                peakDps = mag; thetaRad = 0f; pathLenM = 0f; peakTNs = s.tNanos; impactYawRate = 0f
                saturated = false
            }
            return false
        }

        // 累积转角；轨迹长度只计超过 ARC_DEADBAND_DPS 的部分。
        thetaRad += mag * (PI.toFloat() / 180f) * dt
        // Example, club 4: 650 deg/s − 250 = 400 deg/s ≈ 6.98 rad/s × 0.90 m × 0.01 s ≈ 0.063 m
        // added.
        val pdps = (mag - ARC_DEADBAND_DPS).coerceAtLeast(0f)
        val rLen = sensorRadiusM(clubIdx)
        pathLenM += pdps * (PI.toFloat() / 180f) * rLen * dt

        if (mag > peakDps) { peakDps = mag; peakTNs = s.tNanos }
        if (mag >= SAT_LO) saturated = true
        // Compares against the running peak, so this keeps the latest wz from any frame above 70%
        // of the peak seen so far.
        if (mag > peakDps * 0.7f) impactYawRate = s.wz
        if (mag > END_DPS) lastAboveNs = s.tNanos

        // lastAboveNs only moves while mag > END_DPS, so the swing ends after 180 ms spent at or
        // below 120 deg/s.
        val quiet = (s.tNanos - lastAboveNs) / 1_000_000 >= QUIET_MS
        val timeout = (s.tNanos - swingStartNs) / 1_000_000 > MAX_SWING_MS
        if (quiet || timeout) {
            inSwing = false
            // 硬峰值门：峰值没够视为非挥杆，安静丢弃。
            if (peakDps >= MIN_PEAK_DPS) {
                // 轨迹门：峰值够但轨迹太短（原地抖动、微挥）则拒回。
                val minArc = effectiveMinArcM()
                // A rejected arc still counts in rejectCount and leaves the detector armed, so the
                // next motion can start a swing.
                if (pathLenM < minArc) {
                    val path = pathLenM
                    val peak = peakDps
                    lastPathLenM = path; lastPeakRaw = peak
                    lastThetaDeg = thetaRad * 180f / PI.toFloat()
                    lastRejectReason = if (partialArm) "arc-partial" else "arc"
                    rejectCount++; reset()
                    onReject(path, peak, lastRejectReason); return false
                }
                // 量程校正回算峰值；速度 = ω·radiusM(club)。
                val fit = effectivePeakDps()
                lastPeakRaw = peakDps; lastPeakFit = fit; lastSaturated = saturated
                lastThetaDeg = thetaRad * 180f / PI.toFloat()
                lastPathLenM = pathLenM
                lastRejectReason = ""
                // Example, club 4: r = 0.94 + 0.15 = 1.09 m; fit 1500 deg/s ≈ 26.18 rad/s → 28.5
                // m/s → about 63.8 mph at SPEED_CAL 1.
                lastRadiusM = radiusM(clubIdx)
                lastApexOffsetDps = fit - peakDps
                // 2.23694 = 3600/1609.344（m/s → mph）
                val mph = (fit * (PI.toFloat() / 180f) * lastRadiusM * SPEED_CAL * 2.23694f).coerceIn(0f, 150f)
                // 朝向：接近峰值帧的 wz × DIR_GAIN，限幅后小于 0.5° 视为 0。
                val dirDeg = (impactYawRate * DIR_GAIN).coerceIn(-DIR_LIMIT, DIR_LIMIT).let { if (abs(it) < 0.5f) 0f else it }
                // Example: wz 300 × 0.02 = 6°; wz 20 gives 0.4°, which rounds to 0.
                armed = false; reset()
                onSwing(mph, dirDeg, clubIdx)
                return true
            }
            // A peak below MIN_PEAK_DPS calls no callback, leaves rejectCount unchanged and stays
            // armed.
            lastRejectReason = "peak"
            reset()
        }
        return false
    }

    // Leaves armed, lastNs and the last* results alone, so dt stays continuous across swings.
    fun reset() {
        inSwing = false; peakDps = 0f; thetaRad = 0f; pathLenM = 0f
        impactYawRate = 0f; biasN = 0; saturated = false
    }

    // The @Volatile vars here are shared tuning values for all instances; the const vals are
    // fixed.
    companion object {
        // 轨迹长度门槛（m）：完整挥杆 / 半挥。
        @Volatile var MIN_ARC_FULL_M = 3.0f
        @Volatile var MIN_ARC_PARTIAL_M = 1.6f
        @Volatile var dynamicMinArcM: Float = 0f
        /** 速度校准系数（1.0 = 不校正）。 */
        @Volatile var SPEED_CAL = 1.0f
        const val START_DPS = 250f      // 超过即进入挥杆
        const val END_DPS = 120f        // 低于此值开始计安静时间
        const val ARC_DEADBAND_DPS = 250f  // 轨迹积分扣除的死区
        const val GYRO_FS_DPS = 2000f   // 当前 WT9011 陀螺量程
        const val QUIET_MS = 180L
        const val MAX_SWING_MS = 2500L
        const val MIN_PEAK_DPS = 400f
        const val SAT_HI = 1840f
        /**
         * Just under GYRO_FS_DPS, so any frame at full scale marks the swing saturated.
         */
        const val SAT_LO = 1998f              // 峰值达到即视为饱和
        const val DIR_LIMIT = 20f             // 朝向上限（±°）
        @Volatile var DIR_GAIN = 0.02f        // yaw 角速度 → 朝向（°）
        @Volatile var THETA_RATIO = 0.426f    // 饱和时由累积角推算峰值的比例
        @Volatile var ARM_OFFSET = 0.15f      // 速度半径 = 杆长 + ARM_OFFSET
        const val SENSOR_ABOVE_HEAD_M = 0.04f
        val CLUB_NAME = arrayOf("Driver", "3号木", "3号铁", "5号铁", "7号铁", "9号铁", "P杆", "S杆")
        /** 各杆长度（m），与 CLUB_NAME 一一对应。 */
        val CLUB_LEN_M = floatArrayOf(1.14f, 1.09f, 0.99f, 0.965f, 0.94f, 0.925f, 0.91f, 0.89f)
        /**
         * Sensor mount radius for the path gate. Example: club 4 gives 0.94 − 0.04 = 0.90 m, never
         * below 0.10 m.
         */
        fun sensorRadiusM(club: Int): Float = (CLUB_LEN_M[club.coerceIn(0, CLUB_LEN_M.size - 1)] - SENSOR_ABOVE_HEAD_M).coerceAtLeast(0.10f)
        /**
         * Example: club 0 gives 1.29 m, so the 2000 deg/s full scale (34.906586 rad/s) maps to
         * about 100.7 mph in maxMeasurableMph.
         */
        fun radiusM(club: Int): Float = CLUB_LEN_M[club.coerceIn(0, CLUB_LEN_M.size - 1)] + ARM_OFFSET
        /** 量程上限对应的杆头速度（mph）；34.906586 = GYRO_FS_DPS 换算为 rad/s。 */
        fun maxMeasurableMph(club: Int): Float =
            radiusM(club) * 34.906586f * 2.23694f
    }
}
