/*
 * Checks LinkRecovery's decisions: direct connect or scan at start, retry order after failures,
 * and choosing the best scanned device.
 */
package com.syleza.app

import com.syleza.app.LinkRecovery.Action.DIRECT
import com.syleza.app.LinkRecovery.Action.SCAN
import com.syleza.app.LinkRecovery.Candidate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LinkRecoveryTest {
    /**
     * A direct connect needs a non-blank address and fewer than MAX_DIRECT_TRIES stored failures;
     * negative counts still connect directly.
     */
    @Test fun startDependsOnAddressAndStoredFailures() {
        val r = LinkRecovery()
        assertEquals(DIRECT, r.onStart("AA", 0))
        assertEquals(DIRECT, r.onStart("AA", -5))
        assertEquals(SCAN, r.onStart("AA", LinkRecovery.MAX_DIRECT_TRIES))
        assertEquals(SCAN, r.onStart(" ", 0))
        assertEquals(SCAN, r.onStart(null, 0))
    }

    @Test fun failuresRetryDirectThenScanUntilLinkUp() {
        val r = LinkRecovery()
        r.onStart("AA", 0)
        assertEquals(listOf(DIRECT, SCAN, SCAN), List(3) { r.onFailed() })
        r.onLinkUp()
        assertEquals(DIRECT, r.onFailed())
    }

    @Test fun pickBestTakesStrongestWithPrefix() {
        // Only B qualifies: "phone" and lowercase "wt901" are skipped, and C ties B at -50 but
        // comes later.
        val c = listOf(Candidate("phone", "P", -10), Candidate("wt901", "A", -60),
            Candidate("WT901", "B", -50), Candidate("WT9011", "C", -50))
        assertEquals("B", LinkRecovery.pickBest(c, "WT"))
        assertNull(LinkRecovery.pickBest(c.take(1), "WT"))
    }
}
