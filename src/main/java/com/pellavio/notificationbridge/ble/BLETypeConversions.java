/*
 * Converts time-zone and daylight-saving data into one-byte quarter-hour values for Bluetooth time
 * payloads, and joins or encodes byte arrays. calendarToLocalTimeBytes combines mapTimeZone and
 * mapDstOffset into a two-byte pair.
 */
package com.pellavio.notificationbridge.ble;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class BLETypeConversions {
	public static final int TZ_FLAG_NONE = 0;
	public static final int TZ_FLAG_INCLUDE_DST_IN_TZ = 1;

	public static GregorianCalendar createCalendar() {
		return new GregorianCalendar();
	}

	/**
	 * Returns one of the inputs itself when the other is null or empty, so the result is not
	 * always a new array; if both are null, null is returned.
	 */
	public static byte[] join(byte[] a, byte[] b) {
		if (a == null || a.length == 0) {
			return b;
		}
		if (b == null || b.length == 0) {
			return a;
		}
		int totalLen = a.length + b.length;
		byte[] result = new byte[totalLen];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
	public static byte[] calendarToLocalTimeBytes(GregorianCalendar tstamp) {
		return new byte[]{
				mapTimeZone(tstamp.getTimeZone()),
				mapDstOffset(tstamp)
		};
	}

	public static byte mapTimeZone(TimeZone tz) {
		return mapTimeZone(tz, TZ_FLAG_NONE);
	}

	public static byte mapTimeZone(TimeZone tz, int flags) {
		int offset = tz.getRawOffset();
		// In quarter hours: +5:30 (19800000 ms) gives 22, and -5h gives -20, stored as 0xEC.
		return fromUint8(offset / 900000);
	}

	/**
	 * DST savings in minutes become quarter hours: 30 gives 2, 60 gives 4, 120 gives 8; any other
	 * savings during daylight time gives 0xff, and outside daylight time the result is 0.
	 */
	public static byte mapDstOffset(Calendar ts) {
		TimeZone tz = ts.getTimeZone();
		int dstOffset = tz.getDSTSavings();
		if (dstOffset == 0) {
			return 0;
		}
		if (tz.inDaylightTime(ts.getTime())) {
			switch (dstOffset / (60*1000)) {
				case 30:
					return 2;
				case 60:
					return 4;
				case 120:
					return 8;
			}
		} else {
			return 0;
		}
		return fromUint8(0xff);
	}

	public static byte[] toUtf8s(String str) {
		return str.getBytes(StandardCharsets.UTF_8);
	}

	public static byte fromUint8(int value) {
		return (byte) (value & 0xff);
	}
}
