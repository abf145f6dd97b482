/*
 * Pairs a display text with an int icon value for one spinner entry.
 */
package com.pellavio.notificationbridge.activities.spinner;

public class SpinnerItem {
    public SpinnerItem(String text, int icon) {
        this.text = text;
        this.icon = icon;
    }
    public String text;
    public int icon;
}
