/*
 * Posts the app's ongoing "service active" notification as soon as an instance is built, and
 * removes it again on destroy. Tapping the notification opens MainActivity. isCreated reports
 * whether the post finished and destroy has not run since.
 */
package com.pellavio.notificationbridge.parts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pellavio.notificationbridge.R;
import com.pellavio.notificationbridge.activities.MainActivity;

public class AppNotification {
    /**
     * The fixed id means repeated posts replace the same notification rather than adding new ones.
     */
    private static final int NOTY_ID = 11;
    private static final String NOTY_CHANNEL_ID = "alert_bridg_01";
    private Context context;
    private NotificationManager noty = null;

    public boolean isCreated(){
        return noty != null;
    }

    public AppNotification(Context context){
        this.context = context;
        create();
    }

    /**
     * The field is assigned only after notify returns, so isCreated stays false if any earlier
     * step throws.
     */
    private void create(){
        NotificationManager noty = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder nb;
        Intent settingsIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_IMMUTABLE; the intent is never changed after creation.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_IMMUTABLE);

        // From Android 8.0 onward a notification must belong to a channel. Here it is low
        // importance, with lights and vibration off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTY_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);

            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);


            noty.createNotificationChannel(notificationChannel);
        }

        Notification notyActivate;
        nb = new NotificationCompat.Builder(context, NOTY_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_working)
                .setContentText(context.getString(R.string.service_active))
                .setOngoing(true)
                .setAutoCancel(false)
                .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                .setContentIntent(pendingIntent);
        notyActivate = nb.build();

        noty.notify(NOTY_ID, notyActivate);
        this.noty = noty;
    }

    /**
     * cancelAll removes every notification this app has posted, not only NOTY_ID. Nulling the
     * manager makes later calls do nothing.
     */
    public void destroy() {
        if(noty!=null) {
            noty.cancelAll();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                noty.deleteNotificationChannel(NOTY_CHANNEL_ID);
            }
            noty = null;
        }
    }
}
