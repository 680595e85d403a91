/*
 * Stand-in for Nokia's UI API, which no registry serves. The backlight and the vibrator are the
 * phone's devices, so this only prints what it was asked. Only what the game calls is here.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
        System.out.println("lights " + num + " at " + level);
    }

    public static void startVibra(int freq, long duration) {
        System.out.println("vibra " + freq + " for " + duration + " ms");
    }
}
