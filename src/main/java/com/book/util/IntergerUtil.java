/*
 * Converts little-endian byte arrays to signed int and short by reversing them into the big-endian
 * two's-complement form BigInteger reads, and swaps bytes in pairs.
 */
package com.book.util;

import java.math.BigInteger;

public class IntergerUtil {
	public static final int getInt(byte[] bt) {
		// E.g. {1,0,0,0} reverses to {0,0,0,1}, giving 1; an empty array makes BigInteger throw.
		return new BigInteger(getBytes(bt)).intValue();
	}

	public static final short getShort(byte[] bt) {
		return new BigInteger(getBytes(bt)).shortValue();
	}

	// Returns a copy with the byte order reversed (little-endian to big-endian)
	public static final byte[] getBytes(byte[] bt) {
		int iLen = bt.length;
		byte[] newByte = new byte[iLen];
		for (int i = 0; i < iLen; i++) {
			newByte[iLen - i - 1] = bt[i];
		}
		return newByte;
	}

	public static final void reverseBytes(byte[] bt) {
		int len = bt.length;
		byte chTemp;
		// Swaps each adjacent pair in place, {1,2,3,4} becoming {2,1,4,3}; an odd length throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < len; i += 2) {
			chTemp = bt[i];
			bt[i] = bt[i + 1];
			bt[i + 1] = chTemp;
		}
	}

	public static final byte[] getReverseBytes(byte[] bt) {
		int len = bt.length;
		byte chTemp;
		for (int i = 0; i < len; i += 2) {
			chTemp = bt[i];
			bt[i] = bt[i + 1];
			bt[i + 1] = chTemp;
		}
		return bt;
	}

	// Treats the int as unsigned
	public static final long int2long(int i) {
		long l = i;
		if (i < 0) {
			// -1 becomes 4294967295: shifting out the sign-extended upper bits clears them.
			l = l << 32;
			l = l >>> 32;
		}
		return l;
	}
}
