package com.pellavio.notificationbridge.ble;

import java.util.UUID;

/**
 * GATT characteristic UUIDs of the Bluetooth SIG profiles the alerts use.
 */
public class GattCharacteristic {
    public static final UUID UUID_CHARACTERISTIC_NEW_ALERT = UUID.fromString(String.format(AbstractBTLEDeviceSupport.BASE_UUID, "2A46"));
}
