/*
 * Holds an IPv4 address with a prefix length. It is built from a dotted mask or a given length,
 * and normalise can clear the host bits.
 */
package com.cyrodor.weintekp2p;

import java.util.Locale;

class CIDRIP {
	String mIp;
	int len;

	public CIDRIP(String ip_addr, String ip_mask) {
		this.mIp = ip_addr;
		// add a bit above the 32-bit mask so the loop always terminates
		long mask = getInt(ip_mask) + 4294967296L;
		int bits = 0;

		for (; (mask & 1) == 0; mask >>= 1)
			bits++;

        // a non-contiguous mask falls back to a host route
        if (mask != 8589934591L >> bits) {
            len = 32;
        } else {
            len = 32 - bits;
        }
	}

    public CIDRIP(String ip_addr, int subnet_len) {
        this.len = subnet_len;
        this.mIp = ip_addr;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", mIp, len);
    }

    /**
     * Returns true only when host bits were set and mIp was rewritten.
     */
    public boolean normalise() {
        long addr = getInt(mIp);

        long x = 4294967295L << 32 - len & addr;

        if (x != addr) {
            mIp = String.format("%d.%d.%d.%d", (x & 0xff000000) >> 24, (x & 0x00ff0000) >> 16, (x & 0x0000ff00) >> 8, (x & 0x000000ff));
            return true;
        }

        return false;
    }

    static long getInt(String ip) {
        String[] comp = ip.split("\\.");

        // The first octet is shifted as a long so that values of 128 and up stay positive. Fewer
        // than four parts throw ArrayIndexOutOfBoundsException, and non-numeric parts throw
        // NumberFormatException.
        return ((Long.parseLong(comp[0]) << 24) + (Integer.parseInt(comp[1]) << 16) + (Integer.parseInt(comp[2]) << 8) + Integer.parseInt(comp[3]));
	}

	public long getInt() {
		return getInt(mIp);
	}
}
