/*
 * Robolectric tests of the paths that reach the watch: the compose screen, the status notification
 * switch, the options menu, service commands and the helper activity. setUp grants the Bluetooth
 * connect permission, creates a Watch, saves its MAC in Prefs and creates the Service. tearDown
 * turns the watch off and destroys the service, so each test starts with a new watch and a new
 * service. The bytes the service wrote are read from the shadow of the GATT that the watch's
 * connect returns.
 */
package com.pellavio.notificationbridge;

import static com.pellavio.notificationbridge.ServiceTest.command;
import static com.pellavio.notificationbridge.ServiceTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pellavio.notificationbridge.activities.MainActivity;
import com.pellavio.notificationbridge.activities.MiFitHelper;
import com.pellavio.notificationbridge.activities.SendTextActivity;
import com.pellavio.notificationbridge.model.icons.BipIcon;
import com.pellavio.notificationbridge.model.notifications.Style;
import com.pellavio.notificationbridge.parts.Prefs;
import com.pellavio.notificationbridge.services.Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    /**
     * The bytes of a language write: a three-byte prefix followed by the ASCII locale en_US.
     */
    private static final byte[] LANG_EN = {6, 0x17, 0, 'e', 'n', '_', 'U', 'S'};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created again for each test in setUp; its MAC is the one saved in Prefs, so the service
     * connects to this watch.
     */
    private Watch watch;
    private ServiceController<Service> controller;
    private Service service;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        watch = new Watch("Amazfit Bip Watch");
        Prefs prefs = new Prefs(app);
        prefs.macAddr = Watch.MAC;
        prefs.save();
        controller = Robolectric.buildService(Service.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        Watch.turnOff();
        controller.destroy();
    }

    @Test
    public void composedMessageIsSentAndPrefilledNextTime() {
        Prefs prefs = new Prefs(app);
        prefs.style = Style.STYLE_3;
        prefs.save();
        SendTextActivity activity = Robolectric.buildActivity(SendTextActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.title_msg)).setText("Hi");
        ((EditText) activity.findViewById(R.id.text_msg)).setText("Msg");
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(BipIcon.EMAIL.ordinal());
        idle();
        // Send writes the message to the watch and finishes the screen; the title, text and icon
        // are kept for the next time the screen opens.
        activity.findViewById(R.id.send).performClick();
        idle();

        BluetoothGatt gatt = watch.connect();
        // the style spinner's first row: the saved style, app name and text
        String expected = (char) 1 + "" + (char) 1 + app.getString(R.string.app_name) + "\0Msg\0\0\0\0";
        // The fields are separated by NUL bytes, and the written message ends with four more of
        // them.
        assertArrayEquals(expected.getBytes(), shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(activity.isFinishing());

        // Opening the screen again fills in the last title and text and selects the last icon.
        SendTextActivity next = Robolectric.buildActivity(SendTextActivity.class).setup().get();
        assertEquals("Hi", ((TextView) next.findViewById(R.id.title_msg)).getText().toString());
        assertEquals("Msg", ((TextView) next.findViewById(R.id.text_msg)).getText().toString());
        assertEquals(BipIcon.EMAIL.ordinal(), ((Spinner) next.findViewById(R.id.spinner)).getSelectedItemPosition());
    }

    @Test
    public void statusNotificationFollowsTheSwitch() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Switch notification = activity.findViewById(R.id.switch_notification);

        notification.setChecked(true);
        idle();
        // Without POST_NOTIFICATIONS, the switch turns itself back off, asks for that permission
        // and posts nothing.
        assertFalse(notification.isChecked());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notification.setChecked(true);
        idle();
        // With the permission granted, exactly one status notification is posted, and switching
        // off removes it.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("Forwarding notifications", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());

        notification.setChecked(false);
        idle();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // switching it off needs no permission and is saved
        notification.setChecked(true);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notification.setChecked(false);
        assertFalse(new Prefs(app).notification);
    }

    @Test
    public void optionsMenuHelpAboutAccessAndLanguage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The language item is shown with the default deviceId; the test of other watches shows it
        // missing when deviceId is 2.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.lang));

        activity.findViewById(R.id.noty_close).performClick();
        // Closing the notice hides it, and Help shows it again.
        assertEquals(View.GONE, activity.findViewById(R.id.noty_block).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.help);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noty_block).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        // About opens a dialog whose message contains the version.
        assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().contains("Version 1.0"));

        shadowOf(activity).clickMenuItem(R.id.notyacccess);
        // Notification access opens the system screen of notification listener settings.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity).clickMenuItem(R.id.lang);
        idle();
        // Language sends the en_US bytes to the watch.
        assertArrayEquals(LANG_EN, shadowOf(watch.connect()).getLatestWrittenBytes());
    }

    @Test
    public void languageAskedWhileAnAlertWaitsGoesOutBeforeTheAlert() {
        // The test alert is queued first and the language second. The last write still ends with
        // the test message, so the language went out before the alert, and the connection is
        // closed afterwards.
        command(Service.Command.TEST);
        command(Service.Command.LANG);
        BluetoothGatt gatt = watch.connect();
        assertTrue(new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.ISO_8859_1).endsWith("\0Test message\0\0\0\0"));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void bluetoothUpdateAndTestAlertCommands() {
        Prefs prefs = new Prefs(app);
        // The saved address is not the watch's, so the connection cannot be found by address.
        prefs.macAddr = "00:00:00:00:00:00";
        prefs.save();
        command(Service.Command.BT_UPDATE);
        command(Service.Command.TEST);
        // the rebuilt connection finds the bonded watch by its name
        String written = new String(shadowOf(watch.connect()).getLatestWrittenBytes(), StandardCharsets.ISO_8859_1);
        // The test alert goes out under category 0xFA, the CustomHuami id in AlertCategory, and
        // its text begins with Test.
        assertTrue(written, written.startsWith((char) 0xFA + "" + (char) 1 + (char) 11 + "Test "));
        assertTrue(written, written.endsWith("\0Test message\0\0\0\0"));
    }

    @Test
    public void menuWithoutLanguageForOtherWatches() {
        Prefs prefs = new Prefs(app);
        // With deviceId 2, the menu still has Help but no language item.
        prefs.deviceId = 2;
        prefs.save();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.lang));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.help));
    }

    @Test
    public void accessDialogWhenTheServiceIsNotBound() {
        // While the listener is connected, the access-check broadcast shows no alert dialog.
        service.onListenerConnected();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        app.sendBroadcast(new Intent(Service.CHECK_ACTION));
        idle();
        // Passes if the latest dialog is not an alert dialog or is not showing.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        service.onListenerDisconnected();
        // Once the listener has disconnected, checkAccess shows the help message, with a button
        // that leads to the listener settings.
        main.get().checkAccess();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.help_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(main.get()).getNextStartedActivity().getAction());
        // Checking again after that button was pressed adds the try-reboot hint to the end of the
        // message.
        main.get().checkAccess();
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().endsWith(app.getString(R.string.try_reboot)));
    }

    @Test
    public void miFitHelperSendsLanguageThenOpensTheWatchApp() {
        // Marks the companion app as installed, so the second launch has an app to open.
        Watch.installWatchApp();

        // The first launch of the helper sends the language and then finishes.
        MiFitHelper first = Robolectric.buildActivity(MiFitHelper.class).setup().get();
        idle();
        assertTrue(first.isFinishing());
        assertArrayEquals(LANG_EN, shadowOf(watch.connect()).getLatestWrittenBytes());

        // The next launch opens the installed companion app and marks the helper as started.
        MiFitHelper second = Robolectric.buildActivity(MiFitHelper.class).setup().get();
        assertEquals("com.xiaomi.hm.health", shadowOf(second).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(MiFitHelper.isStarted());
    }
}
