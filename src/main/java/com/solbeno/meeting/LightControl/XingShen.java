/*
 * Drives the board's indicator pins through the sysfs GPIO files under GpioPath. The usual order
 * is to export a pin number, then set its direction, then write its value. Each step is one small
 * file write that returns false on an IOException instead of throwing. The two permission helpers
 * hand chmod commands to YiLaiDun.adbcommand so the app process can write those files.
 */
package com.solbeno.meeting.LightControl;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

/**
 * 星神主板指示灯，通过内核 /sys/class/gpio 控制
 */
public class XingShen {
    /**
     * Public and not final so a test can point it at a temporary folder, as BoardTest does.
     */
    public static String GpioPath = "/sys/class/gpio";

    public static void upgradeRootPermissionForExport() {
        YiLaiDun.adbcommand("chmod 777 " + GpioPath + "/export");
    }

    public static void upgradeRootPermissionForGpio(int gpio) {
        YiLaiDun.adbcommand("chmod 777 " + GpioPath + "/gpio" + gpio + "/direction");
        YiLaiDun.adbcommand("chmod 777 " + GpioPath + "/gpio" + gpio + "/value");
    }

    public static boolean exportGpio(int gpio) {
        return write(GpioPath + "/export", String.valueOf(gpio));
    }

    public static boolean setGpioDirection(int gpio, int direction) {
        // Only 0 gives "out"; any other number, such as 1 or -1, gives "in".
        return write(GpioPath + "/gpio" + gpio + "/direction", direction == 0 ? "out" : "in");
    }

    public static boolean writeGpioValue(int gpio, String value) {
        return write(GpioPath + "/gpio" + gpio + "/value", value);
    }

    private static boolean write(String path, String value) {
        try {
            // FileWriter creates the file when it is missing, but it does not create the gpioN
            // directory, so the pin has to be exported first or the folder made beforehand.
            FileWriter writer = new FileWriter(path);
            writer.write(value);
            writer.close();
            return true;
        } catch (IOException e) {
            Log.e("XingShen", "write " + path + ": " + e.getMessage());
            return false;
        }
    }
}
