/*
 * Collects the UUIDs and command byte arrays used to talk to the watch over Bluetooth LE, plus
 * getLangInByte, which builds a language command from the phone's locale. The short-id services
 * are expanded from the base UUID template in AbstractBTLEDeviceSupport, while the others use a
 * fixed 128-bit base. All command arrays are built once, when the class loads.
 */
package com.pellavio.notificationbridge.ble;

import java.util.Locale;
import java.util.UUID;

public class AmazfitBipService {
	public static byte ENDPOINT_DISPLAY = (byte) 0x06;
	public static final byte COMMAND_ACTIVITY_DATA_TYPE_DEBUGLOGS = (byte) 0x07;
	public static final UUID
			UUID_CHARACTERISTIC_WEATHER = UUID.fromString("0000000e-0000-3512-2118-0009af100700"),
			UUID_CHARACTERISTIC_LANG_CONFIGURATION = UUID.fromString("00000003-0000-3512-2118-0009af100700"),
			UUID_CHARACTERISTIC_3_CONFIGURATION = UUID.fromString("00000003-0000-3512-2118-0009af100700"),
			UUID_UNKNOWN_CHARACTERISTIC4	    = UUID.fromString("00000004-0000-3512-2118-0009af100700"),
			UUID_CHARACTERISTIC_5_ACTIVITY_DATA = UUID.fromString("00000005-0000-3512-2118-0009af100700"),
			UUID_CHARACTERISTIC_6_BATTERY_INFO  = UUID.fromString("00000006-0000-3512-2118-0009af100700"),
			UUID_CHARACTERISTIC_7_REALTIME_STEPS= UUID.fromString("00000007-0000-3512-2118-0009af100700"),
			UUID_CHARACTERISTIC_8_USER_SETTINGS = UUID.fromString("00000008-0000-3512-2118-0009af100700");
	public static final byte[]
			COMMAND_REQUEST_GPS_VERSION = new byte[]{
			(byte) 0x0e
	},
			COMMAND_SET_LANGUAGE_SIMPLIFIED_CHINESE = new byte[]{ENDPOINT_DISPLAY, 19, 0, 0},
			COMMAND_SET_LANGUAGE_TRADITIONAL_CHINESE = new byte[]{ENDPOINT_DISPLAY, 19, 0, 1},
			COMMAND_SET_LANGUAGE_ENGLISH = new byte[]{ENDPOINT_DISPLAY, 19, 0, 2},
			COMMAND_SET_LANGUAGE_SPANISH = new byte[]{ENDPOINT_DISPLAY, 19, 0, 3},
			COMMAND_SET_LANGUAGE_NEW_TEMPLATE = new byte[]{ENDPOINT_DISPLAY, 0x17, 0, 0, 0, 0, 0, 0},
			COMMAND_ACK_FIND_PHONE_IN_PROGRESS = new byte[]{ENDPOINT_DISPLAY, 20, 0, 0}
	;
	public static final UUID
			UUID_SERVICE_MIBAND_SERVICE = UUID.fromString(String.format(AbstractBTLEDeviceSupport.BASE_UUID, "FEE0")),
			UUID_SERVICE_MIBAND2_SERVICE= UUID.fromString(String.format(AbstractBTLEDeviceSupport.BASE_UUID, "FEE1")),
			UUID_SERVICE_HEART_RATE = UUID.fromString(String.format(AbstractBTLEDeviceSupport.BASE_UUID, "180D")),
			UUID_SERVICE_FIRMWARE_SERVICE 			= UUID.fromString("00001530-0000-3512-2118-0009af100700"),
			UUID_CHARACTERISTIC_FIRMWARE      		= UUID.fromString("00001531-0000-3512-2118-0009af100700"),
			UUID_CHARACTERISTIC_FIRMWARE_DATA 		= UUID.fromString("00001532-0000-3512-2118-0009af100700");


	/**
	 * Maps the default locale's language to a code: ru and uk give ru_RU, es gives es_ES, anything
	 * else en_US.
	 */
	public static byte[] getLangInByte()
	{
		String lang = "en_US";
		switch (Locale.getDefault().getLanguage())
		{
			case "ru":
			case "uk":
				lang = "ru_RU"; break;
			case "es":
				lang = "es_ES"; break;
		}

		// The code's bytes are written from index 3 of the static template and that same array is
		// returned; a five-byte code such as en_US fills indices 3 to 7 of the eight.
		byte[] s = AmazfitBipService.COMMAND_SET_LANGUAGE_NEW_TEMPLATE;
		System.arraycopy(lang.getBytes(), 0, s, 3, lang.getBytes().length);
		return s;
	}
}
