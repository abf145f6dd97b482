/*
 * Starts the notification Service through Service.start on every broadcast it receives, whatever
 * the action, and only prints exceptions, so a failed start does not crash the receiver.
 */
package com.pellavio.notificationbridge.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Boot extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Service.start(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
