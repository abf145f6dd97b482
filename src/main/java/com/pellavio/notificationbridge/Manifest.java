/*
 * Holds the app's custom permission name as a string constant.
 */
package com.pellavio.notificationbridge;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.pellavio.notificationbridge.permission.C2D_MESSAGE";
    }
}
