/*
 * Stand-in for the SDK maker's compression helper (not to be had here): only the member
 * ICImageTool calls, handing on to lz4-java.
 */
package com.galvilio.others;

import net.jpountz.lz4.LZ4Factory;

/**
 * LZ4 block compression (lz4-java).
 */
public class ICLZ4Alg {
    /**
     * Returns the raw LZ4 block of data, without a size header, or null if compression fails.
     */
    public static byte[] compress(byte[] data) {
        try {
            return LZ4Factory.fastestInstance().fastCompressor().compress(data);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
