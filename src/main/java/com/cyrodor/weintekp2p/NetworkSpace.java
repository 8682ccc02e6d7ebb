/*
 * Keeps IPv4 networks in insertion order, each as an address, a prefix length and an included
 * flag. addIP stores a network as given and addIPSplit stores it as its two halves.
 * getPositiveIPList then returns only the included networks, dropping later copies whose text is
 * equal. clear empties the list for reuse.
 */
package com.cyrodor.weintekp2p;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The IPv4 networks of a tunnel, each marked as included in it or not.
 */
class NetworkSpace {
    static class ipAddress {
        /**
         * The 32-bit address sits in the low bits of a long; getIPv4Address reads its four bytes
         * from bits 31-24 down to 7-0.
         */
        final long netAddress;
        final int networkMask;
        final boolean included;

        ipAddress(CIDRIP ip, boolean include) {
            // Host bits are kept as given; nothing here masks the address to its prefix.
            this(ip.getInt(), ip.len, include);
        }

        private ipAddress(long address, int mask, boolean include) {
            netAddress = address;
            networkMask = mask;
            included = include;
        }

        String getIPv4Address() {
            return String.format(Locale.US, "%d.%d.%d.%d", netAddress >> 24 & 0xff,
                    netAddress >> 16 & 0xff, netAddress >> 8 & 0xff, netAddress & 0xff);
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%s/%d", getIPv4Address(), networkMask);
        }
    }

    private final ArrayList<ipAddress> mIpAddresses = new ArrayList<>();

    void clear() {
        mIpAddresses.clear();
    }

    void addIP(CIDRIP ip, boolean include) {
        mIpAddresses.add(new ipAddress(ip, include));
    }

    /**
     * Adds the network as its two halves, each one bit longer.
     */
    void addIPSplit(CIDRIP ip, boolean include) {
        long half = 1L << 31 - ip.len;
        long network = ip.getInt() & -(half << 1);
        mIpAddresses.add(new ipAddress(network, ip.len + 1, include));
        mIpAddresses.add(new ipAddress(network + half, ip.len + 1, include));
    }

    /**
     * The included networks in the order they were added, each once.
     */
    Collection<ipAddress> getPositiveIPList() {
        // Keyed by the address/length text so equal networks count once; putIfAbsent keeps the
        // first, and LinkedHashMap keeps first-seen order.
        Map<String, ipAddress> positive = new LinkedHashMap<>();
        for (ipAddress ip : mIpAddresses) {
            if (ip.included)
                positive.putIfAbsent(ip.toString(), ip);
        }
        return positive.values();
    }
}
