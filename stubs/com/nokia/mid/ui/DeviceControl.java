// Stand-in written for this project: a device with no vibrator, so this does nothing.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int freq, long duration) {
    }
}
