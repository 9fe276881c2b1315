package com.ttlock.bl.sdk.entity;

/** Stand-in for the Bluetooth lock SDK's result (not served). */
public class ControlLockResult {
}
