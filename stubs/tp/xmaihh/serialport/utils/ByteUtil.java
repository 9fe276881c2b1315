/*
 * Joins each byte as two uppercase hex digits, with no separators.
 */
package tp.xmaihh.serialport.utils;

/** Replacement for the serial library's byte helper (not served). */
public class ByteUtil {
    public static String ByteArrToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
