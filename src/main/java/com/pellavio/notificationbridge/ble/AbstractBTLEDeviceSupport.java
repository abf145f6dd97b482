/*
 * Holds the Bluetooth base UUID template that expands four-digit short ids.
 */
package com.pellavio.notificationbridge.ble;

public abstract class AbstractBTLEDeviceSupport
{
	public static final String BASE_UUID = "0000%s-0000-1000-8000-00805f9b34fb";
}
