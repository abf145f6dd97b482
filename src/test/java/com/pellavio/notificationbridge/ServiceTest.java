/*
 * Runs the notification Service under Robolectric and checks what reaches a simulated watch over
 * Bluetooth GATT. setUp saves prefs with one chosen app, ignore words for title and text, and the
 * watch's address before the service is created, then turns the screen off by broadcast. Each test
 * posts or removes StatusBarNotifications, then counts the watch's connections or reads the last
 * bytes written once connect() is called. A broadcast only takes effect after idle() drains the
 * main looper.
 */
package com.pellavio.notificationbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.pellavio.notificationbridge.model.dnd.Time;
import com.pellavio.notificationbridge.model.icons.AppInfo;
import com.pellavio.notificationbridge.parts.Prefs;
import com.pellavio.notificationbridge.services.Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    static final String CHAT = "com.example.chat";

    private final Application app = RuntimeEnvironment.getApplication();
    private Watch watch;
    private ServiceController<Service> controller;
    private Service service;
    /** Robolectric's clock starts anew in each test; the app's list of sent notifications does not. */
    private static int id;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        watch = new Watch("Amazfit Bip Watch");
        Prefs prefs = new Prefs(app);
        prefs.macAddr = Watch.MAC;
        // CHAT is the only chosen app, so posts from any other package are expected to be dropped.
        prefs.apps.add(new AppInfo(CHAT, "Chat", 11, -1, false, false, false, 0));
        // "spam" goes to the list matched against the text and "Promo" to the list matched against
        // the title.
        prefs.setListString("spam", prefs.ignoredList);
        prefs.setListString("Promo", prefs.ignoredTitList);
        // Saved before buildService, so the service finds these settings when it is created.
        prefs.save();
        controller = Robolectric.buildService(Service.class).create();
        service = controller.get();
        // The screen is set off because filteredNotificationsAreNotSent expects nothing to be sent
        // while it is on.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
    }

    @After
    public void tearDown() {
        Watch.turnOff();
        controller.destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call raises id twice, once for the post time and once for the notification id, so no
     * two notifications built here share either value.
     */
    private StatusBarNotification sbn(String pkg, CharSequence title, String text) {
        Notification n = new Notification.Builder(app, "ch")
                .setContentTitle(title).setContentText(text).setSmallIcon(android.R.drawable.star_on)
                .setWhen(++id).build();
        return new StatusBarNotification(pkg, pkg, ++id, null, 1000, 0, n, Process.myUserHandle(), null, n.when);
    }

    @Test
    public void chosenAppNotificationIsWrittenToTheWatch() {
        service.onNotificationPosted(sbn(CHAT, "Ann", "Hello"));
        BluetoothGatt gatt = watch.connect();
        byte[] expected = {(byte) 0xFA, 1, 11, 'A', 'n', 'n', 0, 'H', 'e', 'l', 'l', 'o', 0, 0, 0, 0};
        // The alert posted before connect() is expected to be written once the watch connects:
        // category, 1, icon 11, "Ann", NUL, "Hello", then four NULs.
        assertArrayEquals(expected, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void filteredNotificationsAreNotSent() {
        // The five posts cover an app not chosen, an ignored title, the same title as a bold
        // SpannableString, an ignored word in different case in the text, and an empty text.
        service.onNotificationPosted(sbn("com.example.other", "Ann", "Hello"));
        service.onNotificationPosted(sbn(CHAT, "Promo offer", "Hello"));
        SpannableString styled = new SpannableString("Promo news");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
        service.onNotificationPosted(sbn(CHAT, styled, "Hello"));
        service.onNotificationPosted(sbn(CHAT, "Ann", "This is SPAM"));
        service.onNotificationPosted(sbn(CHAT, "Ann", ""));
        assertEquals(0, watch.connections());

        // After the screen-on broadcast, even a valid post from the chosen app must make no
        // connection.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        service.onNotificationPosted(sbn(CHAT, "Ann", "Hello"));
        assertEquals(0, watch.connections());
    }

    @Test
    public void duplicateIsSentOnce() {
        StatusBarNotification first = sbn(CHAT, "Ann", "Hello");
        service.onNotificationPosted(first);
        watch.connect();
        int connections = watch.connections();
        // The same StatusBarNotification is posted again after the first was sent, and the
        // connection count must not change.
        service.onNotificationPosted(first);
        assertEquals(connections, watch.connections());
    }

    @Test
    public void nothingIsSentDuringDoNotDisturb() {
        Prefs prefs = new Prefs(app);
        Calendar now = Calendar.getInstance();
        // The window runs from five minutes ago to five minutes ahead, so the current time falls
        // inside it at any hour.
        now.add(Calendar.MINUTE, -5);
        prefs.dndTime.setTimeFrom(new Time(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)));
        now.add(Calendar.MINUTE, 10);
        prefs.dndTime.setTimeTo(new Time(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)));
        prefs.dndTime.setEnable(true);
        prefs.save();
        // The saved window only reaches the running service through the PREFS_UPDATE command.
        command(Service.Command.PREFS_UPDATE);

        service.onNotificationPosted(sbn(CHAT, "Ann", "Hello"));
        assertEquals(0, watch.connections());
    }

    @Test
    public void removedNotificationIsTakenOutOfTheQueue() {
        StatusBarNotification kept = sbn(CHAT, "Ann", "Hello");
        StatusBarNotification removed = sbn(CHAT, "Bob", "Bye");
        service.onNotificationPosted(kept);
        service.onNotificationPosted(removed);
        // Only kept is listed as active, so once removed is dismissed the latest write is expected
        // to be kept's alert.
        shadowOf(service).addActiveNotification(kept);
        service.onNotificationRemoved(removed);

        BluetoothGatt gatt = watch.connect();
        byte[] expected = {(byte) 0xFA, 1, 11, 'A', 'n', 'n', 0, 'H', 'e', 'l', 'l', 'o', 0, 0, 0, 0};
        assertArrayEquals(expected, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void dismissingTheLastNotificationWithdrawsItUntilItComesAgain() {
        StatusBarNotification only = sbn(CHAT, "Ann", "Hello");
        service.onNotificationPosted(only);
        service.onNotificationRemoved(only);
        // Removing the only post leaves nothing to write when the watch connects.
        assertNull(shadowOf(watch.connect()).getLatestWrittenBytes());

        // The same notification posted again after its removal is sent, so the duplicate check
        // does not hold it back.
        service.onNotificationPosted(only);
        byte[] expected = {(byte) 0xFA, 1, 11, 'A', 'n', 'n', 0, 'H', 'e', 'l', 'l', 'o', 0, 0, 0, 0};
        assertArrayEquals(expected, shadowOf(watch.connect()).getLatestWrittenBytes());
    }

    @Test
    public void bootStartsTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Setting the package limits the broadcast to this app, and idle() delivers it before the
     * method returns.
     */
    static void command(String command) {
        Intent i = new Intent(Service.COMMAND_ACTION);
        i.putExtra(Service.COMMAND, command);
        i.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        RuntimeEnvironment.getApplication().sendBroadcast(i);
        idle();
    }
}
