/*
 * Four distinct int constants, 0 to 3, in an interface with no behavior.
 */
package com.pellavio.notificationbridge.model.notifications;

public interface DispApp {
    int DEF = 0;
    int ON = 1;
    int OFF = 2;
    int DND = 3;
}
