package com.pellavio.notificationbridge.model.dnd;

import java.util.Calendar;

/**
 * A time of day in hours and minutes, written and read as "H:MM" ("22:00", "8:00").
 */
public class Time {
    private final int hour;
    private final int minute;

    /**
     * The local time now.
     */
    public Time() {
        Calendar now = Calendar.getInstance();
        this.hour = now.get(Calendar.HOUR_OF_DAY);
        this.minute = now.get(Calendar.MINUTE);
    }

    public Time(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    /**
     * Reads the form toString writes.
     */
    public Time(String time) {
        String[] parts = time.split(":");
        this.hour = Integer.parseInt(parts[0].trim());
        this.minute = Integer.parseInt(parts[1].trim());
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    int inMinutes() {
        return hour * 60 + minute;
    }

    @Override
    public String toString() {
        return String.format("%d:%02d", hour, minute);
    }
}
