/*
 * Opens the port with flags 0 and reads it on a background thread that stops only at end of stream
 * or an I/O error, which is printed and never reaches onDataReceived.
 */
package tp.xmaihh.serialport;

import com.bradezo.androidserialport.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import tp.xmaihh.serialport.bean.ComBean;

/**
 * Small replacement for the serial library's helper (not served): open() opens the port through
 * the project's SerialPort and reads it on its own thread, handing each read to onDataReceived;
 * close() closes the port.
 */
public abstract class SerialHelper {
    private final String port;
    private final int baudRate;
    private SerialPort serialPort;

    public SerialHelper(String port, int baudRate) {
        this.port = port;
        this.baudRate = baudRate;
    }

    public void open() throws IOException {
        serialPort = new SerialPort(new File(port), baudRate, 0);
        final InputStream in = serialPort.getInputStream();
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[512];
                try {
                    int size;
                    while ((size = in.read(buffer)) != -1) {
                        if (size > 0) {
                            onDataReceived(new ComBean(buffer, size));
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void close() {
        try {
            if (serialPort != null) {
                serialPort.close();
                serialPort = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected abstract void onDataReceived(ComBean comBean);
}
