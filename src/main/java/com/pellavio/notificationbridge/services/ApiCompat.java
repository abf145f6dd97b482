/*
 * Registers a broadcast receiver on the notification Service through the registerReceiver overload
 * that takes a flags argument, passing the flags through unchanged and returning the call's
 * result. That overload exists only from API 26, so callers must check the version first.
 */
package com.pellavio.notificationbridge.services;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Wrapper for registering a receiver with flags (API 26+).
 */
final class ApiCompat {

    private ApiCompat() {
    }

    static Intent registerReceiver(final Service service,
                                   final BroadcastReceiver receiver,
                                   final IntentFilter filter,
                                   final int flags) {
        return service.registerReceiver(receiver, filter, flags);
    }
}
