package com.pellavio.notificationbridge.ble;

import java.util.UUID;

/**
 * GATT service UUIDs of the Bluetooth SIG profiles the alerts use.
 */
public class GattService {
    public static final UUID UUID_SERVICE_ALERT_NOTIFICATION = UUID.fromString(String.format(AbstractBTLEDeviceSupport.BASE_UUID, "1811"));
}
