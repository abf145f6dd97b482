package com.pellavio.notificationbridge.model.icons;

/**
 * Category byte of the Alert Notification profile. CustomHuami is the vendor category whose
 * alerts carry an icon byte.
 */
public enum AlertCategory {
    Email(1),
    SMS(5),
    CustomHuami(0xFA);

    private final int id;

    AlertCategory(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
