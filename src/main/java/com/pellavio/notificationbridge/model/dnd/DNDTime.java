package com.pellavio.notificationbridge.model.dnd;

/**
 * The do-not-disturb window. From is inclusive and to exclusive; a window whose end is before its
 * start passes midnight.
 */
public class DNDTime {
    private boolean enable;
    private Time timeFrom;
    private Time timeTo;

    public DNDTime(boolean enable, String from, String to) {
        this.enable = enable;
        this.timeFrom = new Time(from);
        this.timeTo = new Time(to);
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Time getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(Time timeFrom) {
        this.timeFrom = timeFrom;
    }

    public Time getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(Time timeTo) {
        this.timeTo = timeTo;
    }

    /**
     * True when enabled and the local time now is inside the window.
     */
    public boolean isDND() {
        if (!enable) return false;
        int now = new Time().inMinutes();
        int from = timeFrom.inMinutes();
        int to = timeTo.inMinutes();
        if (from <= to) {
            return now >= from && now < to;
        }
        return now >= from || now < to;
    }
}
