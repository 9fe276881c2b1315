package com.ys.rkapi.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the rk board SDK's GPIO helper (not served): keeps the values written, by GPIO
 * number, in place of driving the board's pins.
 */
public class GPIOUtils {
    public static final Map<Integer, String> values = new ConcurrentHashMap<Integer, String>();

    public static void writeGpioValue(int gpio, String value) {
        values.put(gpio, value);
    }
}
