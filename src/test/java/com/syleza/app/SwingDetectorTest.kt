/*
 * Feeds SwingDetector synthetic z-axis arcs, 10 ms apart, and checks the recorded speed, the
 * arming rule, rejected swings and the estimate used when the gyro saturates.
 */
package com.syleza.app

import kotlin.math.PI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SwingDetectorTest {
    private val swings = ArrayList<Float>()
    private val rejects = ArrayList<String>()
    private val d = SwingDetector(onReject = { _, _, why -> rejects += why }, onSwing = { mph, _, _ -> swings += mph })
    /**
     * A nanosecond timestamp; each frame adds 10 ms.
     */
    private var t = 1_000_000_000L

    /** 每 10 ms 一帧：n 帧 dps 绕 z 轴，再 20 帧静止收尾。 */
    private fun swing(dps: Float, n: Int) {
        repeat(n) { d.feed(Wt9011.Sample(0f, 0f, 0f, 0f, 0f, dps, 0f, 0f, 0f, t)); t += 10_000_000 }
        repeat(20) { d.feed(Wt9011.Sample(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, t)); t += 10_000_000 }
    }

    /**
     * Expected speed: dps converted to rad/s, times the club radius in m, times 2.23694 mph per
     * m/s.
     */
    private fun mph(dps: Float, club: Int) = dps * (PI.toFloat() / 180f) * SwingDetector.radiusM(club) * 2.23694f

    @Test fun fullSwingGivesSpeedOfClubRadiusOnlyOnceUntilArmed() {
        d.setClub(0)
        swing(1500f, 30)
        // Only one swing is recorded per arm; setClub(7) affects the swing after arm().
        assertEquals(1, swings.size)
        assertEquals(mph(1500f, 0), swings[0], 0.01f)
        swing(1500f, 30)
        assertEquals(1, swings.size)                                        // 未 arm()，不记第二杆
        d.arm(); d.setClub(7)
        swing(1500f, 30)
        assertEquals(mph(1500f, 7), swings[1], 0.01f)
    }

    @Test fun shortArcIsRejectedAndLowPeakRecordsNothing() {
        // Four frames (40 ms) is too short an arc: it is rejected as "arc", or as "arc-partial"
        // when partialArm is set.
        swing(1500f, 4)
        d.partialArm = true
        swing(1500f, 4)
        assertEquals(listOf("arc", "arc-partial"), rejects)
        // A 390 dps peak is too low: lastRejectReason records it, but onReject is not called, so
        // rejects stays at two.
        swing(390f, 60)
        assertEquals(2, rejects.size)
        assertEquals("peak", d.lastRejectReason)
        assertTrue(swings.isEmpty())
    }

    @Test fun saturatedPeakIsEstimatedFromAccumulatedAngle() {
        // At the full scale of 2000 dps the peak counts as saturated. The speed then comes from
        // the swept angle divided by THETA_RATIO, which is above 2000, using club 4, this
        // detector's default.
        swing(2000f, 50)
        assertTrue(d.lastSaturated)
        val fit = d.lastThetaDeg / SwingDetector.THETA_RATIO
        assertTrue(fit > 2000f)
        assertEquals(fit, d.lastPeakFit, 0.01f)
        assertEquals(mph(fit, 4), swings.single(), 0.01f)
    }
}
