/*
 * Holds the app's custom BLE_RECEIVER permission name as a constant.
 */
package com.solbeno.meeting;

public final class Manifest {

    public static final class permission {
        public static final String BLE_RECEIVER = "com.solbeno.meeting.permission.BLE_RECEIVER";
    }
}
