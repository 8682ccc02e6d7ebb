/*
 * Checks how CIDRIP gets a prefix length from a dotted mask and clears host bits, and how
 * NetworkSpace splits networks and builds its list of included ones.
 */
package com.cyrodor.weintekp2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NetworkRulesTest {
    @Test
    public void maskGivesPrefixLengthAndNonContiguousMaskAHostRoute() {
        assertEquals(20, new CIDRIP("172.16.0.0", "255.255.240.0").len);
        assertEquals(32, new CIDRIP("172.16.0.0", "255.0.255.0").len);
    }

    @Test
    public void normaliseClearsHostBitsOnce() {
        CIDRIP ip = new CIDRIP("192.168.200.77", 20);

        // 200 is 11001000 in binary, so a /20 keeps its top four bits, giving 192; true means bits
        // were cleared, and the second call finds none.
        assertTrue(ip.normalise());
        assertEquals("192.168.192.0/20", ip.toString());
        assertFalse(ip.normalise());
    }

    @Test
    public void splitGivesTwoHalvesAndPositiveListHoldsEachIncludedNetworkOnce() {
        NetworkSpace space = new NetworkSpace();
        space.addIPSplit(new CIDRIP("192.168.1.20", 24), true);
        space.addIP(new CIDRIP("10.0.0.0", 8), true);
        space.addIP(new CIDRIP("10.0.0.0", 8), true);
        space.addIP(new CIDRIP("172.16.0.0", 12), false);

        // The /24 gives two /25s, the repeated /8 appears once, and the excluded /12 is left out.
        assertEquals("[192.168.1.0/25, 192.168.1.128/25, 10.0.0.0/8]", space.getPositiveIPList().toString());
    }
}
