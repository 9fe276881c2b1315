package com.yf.humansensor;

/**
 * Stand-in for the goodeey board's relay SDK (not served): open() gives a handle, and the values
 * set on gpio1 to gpio4 are kept in values[1] to values[4].
 */
public class humansensor_manager {
    public static final int[] values = new int[5];

    public static int open() {
        return 1;
    }

    public static void set_gpio1_value(int fd, int value) {
        values[1] = value;
    }

    public static void set_gpio2_value(int fd, int value) {
        values[2] = value;
    }

    public static void set_gpio3_value(int fd, int value) {
        values[3] = value;
    }

    public static void set_gpio4_value(int fd, int value) {
        values[4] = value;
    }
}
