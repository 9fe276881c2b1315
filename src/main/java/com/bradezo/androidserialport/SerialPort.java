/*
 * Opens a serial device file once for reading and once for writing, then runs the external stty
 * command to set its baud rate and raw mode. Callers take the two streams from the getters and
 * must call close, which closes both. A failing stty does not stop construction: its exit code is
 * only logged.
 */
package com.bradezo.androidserialport;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort implements Closeable {
    private static final String TAG = "SerialPort";
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        mFileInputStream = new FileInputStream(device);
        mFileOutputStream = new FileOutputStream(device);
        try {
            // waitFor blocks until stty exits; a nonzero rc is logged but not thrown, and an
            // IOException from exec itself propagates to the caller.
            int rc = Runtime.getRuntime().exec(new String[]{"stty", "-F", device.getAbsolutePath(), String.valueOf(baudrate), "raw"}).waitFor();
            Log.d(TAG, "stty " + device + " " + baudrate + ": " + rc);
        } catch (InterruptedException e) {
            Log.e(TAG, "stty " + device + ": " + e.getMessage());
        }
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() throws IOException {
        mFileInputStream.close();
        mFileOutputStream.close();
    }
}
