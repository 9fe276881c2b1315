/*
 * Parses a hex string two characters at a time into bytes, so "AA13" gives 0xAA then 0x13; an odd
 * last character is dropped.
 */
package com.bradezo.androidserialport;

public class ByteUtil {
    public static byte[] hexStringToBytes(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
