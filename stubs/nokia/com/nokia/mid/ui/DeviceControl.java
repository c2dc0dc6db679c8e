package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl: the vibrator is a device
 * that the emulator does not have, so vibrating does nothing.
 */
public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }
}
