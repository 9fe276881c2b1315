package com.ttlock.bl.sdk.entity;

/** Stand-in for the Bluetooth lock SDK's error (not served). */
public class LockError {
    private final String description;

    public LockError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
