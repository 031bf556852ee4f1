/*
 * Unpacks modem sample words. CI2Fx and CI2Fy split a complex word into two normalised floats
 * through CoreLibrary.I2F. IN2P and IO2P reduce packed soft values to their hard decision bits.
 */
package nxm.ice.core;

import nxm.ice.lib.CoreLibrary;

/**
 * Modem helpers for the cores that implement it.
 */
public interface Modefs {

    /** Real part of a 32-bit complex word (CI: x in the low 16 bits), normalised. */
    default float CI2Fx (int ci) { return CoreLibrary.I2F((short) ci); }
    /** Imaginary part of a 32-bit complex word (y in the high 16 bits), normalised. */
    default float CI2Fy (int ci) { return CoreLibrary.I2F((short) (ci >> 16)); }

    /** Hard bits of packed 4-bit soft values: bit i is the top bit of value i. */
    default int IN2P (int bi) {
	int p = 0;
	// E.g. bi 0x80000008 has top bits set in values 0 and 7, giving p = 0x81.
	for (int i = 0; i < 8; i++) p |= ((bi >>> (4*i + 3)) & 1) << i;
	return p;
    }
    /** Hard bits of packed 3-bit soft values: bit i is the top bit of value i. */
    default int IO2P (int bi) {
	int p = 0;
	for (int i = 0; i < 10; i++) p |= ((bi >>> (3*i + 2)) & 1) << i;
	return p;
    }
}
