// Stand-in for the Nokia UI API, which no registry serves: the emulator has no vibrator, so the call is accepted.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }
}
