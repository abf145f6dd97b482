package com.pellavio.notificationbridge.model.gui;

/**
 * A bonded Bluetooth device: its address and its name, which may be null.
 */
public class BtDevice {
    public String hw;
    public String name;

    public BtDevice(String hw, String name) {
        this.hw = hw;
        this.name = name;
    }
}
