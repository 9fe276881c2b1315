/*
 * Keeps only a copy of the received bytes.
 */
package tp.xmaihh.serialport.bean;

import java.util.Arrays;

/** Replacement for the serial library's received-data bean (not served). */
public class ComBean {
    public final byte[] bRec;

    public ComBean(byte[] buffer, int size) {
        bRec = Arrays.copyOf(buffer, size);
    }
}
