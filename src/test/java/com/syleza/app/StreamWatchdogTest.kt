/*
 * Drives StreamWatchdog with explicit millisecond timestamps to pin its silence thresholds, its
 * reconnect budget and when it reports recovery.
 */
package com.syleza.app

import com.syleza.app.StreamWatchdog.Action.GIVEUP
import com.syleza.app.StreamWatchdog.Action.NONE
import com.syleza.app.StreamWatchdog.Action.RECONNECT
import com.syleza.app.StreamWatchdog.Action.RECOVERED
import com.syleza.app.StreamWatchdog.Action.RESUBSCRIBE
import org.junit.Assert.assertEquals
import org.junit.Test

class StreamWatchdogTest {
    private fun StreamWatchdog.ticks(vararg t: Long) = t.map { tick(it) }

    @Test fun silenceEscalatesOnceAtEachStage() {
        val w = StreamWatchdog()
        assertEquals(NONE, w.tick(50_000))                                  // 未连上不守护
        w.onLinkUp(1000)
        // After link up at 1000, silence escalates at 3 s (RESUBSCRIBE), 10 s (RECONNECT) and 30 s
        // (GIVEUP); each is returned once, and the ticks between return NONE.
        assertEquals(listOf(NONE, RESUBSCRIBE, NONE, RECONNECT, NONE, GIVEUP, NONE),
            w.ticks(3999, 4000, 5000, 11_000, 12_000, 31_000, 32_000))
        assertEquals(StreamWatchdog.STAGE_GIVEUP, w.stage)
    }

    @Test fun reconnectsRunOutBeforeAbandon() {
        val w = StreamWatchdog()
        w.onLinkUp(1000); assertEquals(RECONNECT, w.tick(11_000))
        // onLinkUp starts a new silence count but keeps the reconnect count, so after two
        // reconnects the third segment gives up at its first 3 s of silence instead of
        // resubscribing.
        w.onLinkUp(12_000); assertEquals(listOf(RESUBSCRIBE, RECONNECT), w.ticks(15_000, 22_000))
        w.onLinkUp(23_000); assertEquals(GIVEUP, w.tick(26_000))
    }

    @Test fun recoveredOnlyAfterFrameOfNewSegment() {
        val w = StreamWatchdog()
        w.onLinkUp(1000); w.onRx(2000)
        assertEquals(RESUBSCRIBE, w.tick(5000))
        w.onLinkUp(6000)
        assertEquals(NONE, w.tick(6500))                                    // 旧连接段的包不算
        // Only a frame after the latest onLinkUp reports RECOVERED, and only once; the stage is
        // then OK.
        w.onRx(7000)
        assertEquals(listOf(RECOVERED, NONE), w.ticks(7100, 7200))
        assertEquals(StreamWatchdog.STAGE_OK, w.stage)
    }
}
