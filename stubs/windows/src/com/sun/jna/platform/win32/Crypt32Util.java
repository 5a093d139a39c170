package com.sun.jna.platform.win32;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for DPAPI (jna-platform's Crypt32Util) on the Linux run: a reversible transform, not real
 * cryptography, but no plain text either. A blob is a marker followed by the data XOR-ed with a key
 * stream derived from the user name, so only the same user's stand-in reads it back.
 * Put ahead of jna-platform on the class path of the Linux run only.
 */
public abstract class Crypt32Util {
    private static final byte[] MARK = "STANDIN-DPAPI1".getBytes(StandardCharsets.US_ASCII);

    public static byte[] cryptProtectData(byte[] data) {
        byte[] out = Arrays.copyOf(MARK, MARK.length + data.length);
        byte[] plain = mix(data);
        System.arraycopy(plain, 0, out, MARK.length, plain.length);
        return out;
    }

    public static byte[] cryptUnprotectData(byte[] data) {
        // Foreign data throws IllegalArgumentException here; jna-platform throws Win32Exception.
        if (data.length < MARK.length || !Arrays.equals(Arrays.copyOf(data, MARK.length), MARK)) {
            throw new IllegalArgumentException("stand-in DPAPI: not a protected blob");
        }
        return mix(Arrays.copyOfRange(data, MARK.length, data.length));
    }

    /** XOR with a key stream from the user name (an LCG); applying it twice gives the data back. */
    private static byte[] mix(byte[] data) {
        long state = System.getProperty("user.name", "").hashCode() * 2654435761L + 0x5DEECE66DL;
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            state = state * 6364136223846793005L + 1442695040888963407L;
            out[i] = (byte) (data[i] ^ (state >>> 56));
        }
        return out;
    }
}
