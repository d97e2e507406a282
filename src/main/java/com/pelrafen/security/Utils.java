/*
 * Produces the stored form of plain passwords as a CRC-32 style checksum, plus a SHA-256 hex
 * helper.
 */
package com.pelrafen.security;

import org.apache.shiro.crypto.hash.Sha256Hash;

public class Utils {
    /**
     * Lookup table for the reflected polynomial 0xEDB88320, filled once at class load; lookups
     * index it with the low eight bits.
     */
    private static long[] crctable = new long[65536];
    static {
        for (long i = 0; i<=65535; i++) {
            long r = i;
            for (long j = 8; j>0; j--)
                if ((r & 1)!=0)
                    r = (r >>> 1) ^ 0xEDB88320L;
                else
                    r >>>= 1;
            crctable[(int)i] = r;
        }
    }

    private static long getCrc32(byte[] bytes, int nLen) {
        // The checksum starts from 0 and applies no final inversion, so results differ from the
        // usual zip CRC-32 of the same bytes.
        long crc = 0;
        for (int i = 0; i < nLen; i++) {
            crc = crctable[(int)((crc ^ bytes[i]) & 0xFF)] ^ (crc>>> 8);
        }
        return crc;
    }

    public static String getEnryptedPassword(String plain) {
        if (plain == null || plain.length() == 0) {
            return "";
        }
        // The unsigned 32-bit value is cast to int, so a checksum of 0xFFFFFFFF is written as #-1.
        int crc32 = (int) getCrc32(plain.getBytes(), plain.length());
        return "#"+(crc32);
    }

    public static String sha256(String plain) {
        return new Sha256Hash(plain).toHex();
    }
    
    public static void main(String[] args) {
        System.out.println(Utils.sha256("fonmartlpr"));
        System.out.println(Utils.sha256("mpselpr"));
    }
}
