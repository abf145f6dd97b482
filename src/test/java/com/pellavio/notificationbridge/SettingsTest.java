/*
 * Drives MainActivity's settings screen under Robolectric through switches, spinners, time
 * pickers, list dialogs and text-entry dialogs. Results are checked in three ways: by loading a
 * new Prefs from storage, by starting a second activity and reading what it shows, and by counting
 * PREFS_UPDATE broadcasts meant for the service. The static helpers start an activity with the
 * looper drained, find views depth-first, and press dialog buttons or list rows, each followed by
 * idle().
 */
package com.pellavio.notificationbridge;

import static com.pellavio.notificationbridge.ServiceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pellavio.notificationbridge.activities.MainActivity;
import com.pellavio.notificationbridge.ble.DeviceType;
import com.pellavio.notificationbridge.model.dnd.DNDTime;
import com.pellavio.notificationbridge.parts.Prefs;
import com.pellavio.notificationbridge.services.Service;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Bluetooth LE and the connect permission are granted for every test, so device dialogs
        // can open without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /**
     * After setup() runs create, start and resume, idle() runs work posted to the main looper,
     * such as a dialog shown at start.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Checks each view before its children and returns the first instance of type, or null when
     * the subtree has none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * TimePickerDialog extends the framework AlertDialog and not the androidx one, so both classes
     * are handled. button is one of the DialogInterface button constants.
     */
    static void click(Dialog dialog, int button) {
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(button).performClick();
        else ((android.app.AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /**
     * Builds the row's view from the adapter and passes row as both position and id, which is how
     * a tap reaches the list's item click listener.
     */
    private static void clickRow(AlertDialog dialog, int row) {
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    /**
     * Counts every PREFS_UPDATE broadcast the application has recorded since the test began, so
     * callers compare against an earlier count and not against zero.
     */
    private int prefsUpdates() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (Service.Command.PREFS_UPDATE.equals(i.getStringExtra(Service.COMMAND))) n++;
        }
        return n;
    }

    @Test
    public void mainSettingsAreSavedShownAgainAndPushedToTheService() {
        MainActivity activity = start();
        int updates = prefsUpdates();
        ((Switch) activity.findViewById(R.id.switch_service)).setChecked(false);
        ((Switch) activity.findViewById(R.id.switch_screenon)).setChecked(false);
        ((Switch) activity.findViewById(R.id.switch_textcut)).setChecked(true);
        ((Switch) activity.findViewById(R.id.switch_replacer)).setChecked(true);
        ((Spinner) activity.findViewById(R.id.spinner_style)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.spinner_sm)).setSelection(4);
        // idle() lets the spinners' selection callbacks run before the hint's visibility is
        // checked.
        idle();
        // With the smiley mode at the fifth entry, the custom font hint is expected to be shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.custom_font_hint).getVisibility());

        ((Switch) activity.findViewById(R.id.switch_rtl_support)).setChecked(true);
        ((Switch) activity.findViewById(R.id.switch_rtl_contextual_support)).setChecked(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rtl_wrp).getVisibility());
        // The line size is chosen in a NumberPicker dialog; 12 is set, and the positive button
        // stores it and shows it as the button's text.
        activity.findViewById(R.id.button_rtl_line_max_size).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        find(picker.getWindow().getDecorView(), NumberPicker.class).setValue(12);
        click(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("12", text(activity.getWindow().getDecorView(), R.id.button_rtl_line_max_size));

        ((Switch) activity.findViewById(R.id.dnd_enable)).setChecked(true);
        activity.findViewById(R.id.dnd_from_btn).performClick();
        TimePickerDialog from = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker directly, and the positive button then hands the time to the
        // activity.
        from.updateTime(23, 30);
        click(from, DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.dnd_to_btn).performClick();
        TimePickerDialog to = (TimePickerDialog) ShadowDialog.getLatestDialog();
        to.updateTime(6, 5);
        click(to, DialogInterface.BUTTON_POSITIVE);
        // Twelve settings were changed above: six before the first idle, two RTL switches, the
        // line size, the DND switch and both times. At least one update is expected per change.
        assertTrue(prefsUpdates() >= updates + 12);

        // A second activity reads everything back from storage, which shows the values were saved
        // and not only held by the first activity.
        MainActivity again = start();
        assertFalse(((Switch) again.findViewById(R.id.switch_service)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.switch_screenon)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.switch_textcut)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.switch_replacer)).isChecked());
        assertEquals(2, ((Spinner) again.findViewById(R.id.spinner_style)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) again.findViewById(R.id.spinner_sm)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, again.findViewById(R.id.custom_font_hint).getVisibility());
        assertTrue(((Switch) again.findViewById(R.id.switch_rtl_contextual_support)).isChecked());
        assertEquals("12", text(again.getWindow().getDecorView(), R.id.button_rtl_line_max_size));
        assertTrue(((Switch) again.findViewById(R.id.dnd_enable)).isChecked());
        assertEquals("23:30", text(again.getWindow().getDecorView(), R.id.dnd_from_btn));
        // Times show the hour without padding and the minute with two digits, so "6:05" and not
        // "06:05".
        assertEquals("6:05", text(again.getWindow().getDecorView(), R.id.dnd_to_btn));

        // Auto puts the device's default line size back
        again.findViewById(R.id.button_rtl_line_max_size).performClick();
        // The neutral button is pressed, and the stored size is compared with BIP's default, the
        // device type in use here because none was chosen.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(DeviceType.getRtlMaxLineSize(DeviceType.BIP), new Prefs(app).rtlSupport.maxLineSize);
    }

    @Test
    public void doNotDisturbWindowMayPassMidnight() {
        // The default time zone is shared by the whole JVM, so it is saved here and restored in
        // finally.
        TimeZone saved = TimeZone.getDefault();
        try {
            // Each case moves the default zone so the local hour equals the target hour, and the
            // result then does not depend on when the test runs.
            int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
            for (int[] hourAndExpected : new int[][]{{23, 1}, {3, 1}, {12, 0}}) {
                // The offset is the target minus the UTC hour, wrapped into 0..23 and then into
                // -11..12. At 10 UTC, a target of 23 gives 13 and then -11, so GMT-11 reads 23; a
                // target of 3 gives 17 and then -7.
                int offset = ((hourAndExpected[0] - utcHour) % 24 + 24) % 24;
                if (offset > 12) offset -= 24;
                TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
                // The night window 22:00 to 8:00 passes midnight and is expected to cover 23 and 3
                // but not 12; the day window 9:00 to 18:00 is expected to cover only 12.
                assertEquals("at " + hourAndExpected[0], hourAndExpected[1] == 1, new DNDTime(true, "22:00", "8:00").isDND());
                assertEquals("day window at " + hourAndExpected[0], hourAndExpected[1] == 0, new DNDTime(true, "9:00", "18:00").isDND());
            }
            // A disabled window never reports DND, even one that covers almost the whole day.
            assertFalse(new DNDTime(false, "0:00", "23:59").isDND());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void choosingTheWatchFromBondedDevicesOrByHand() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice band = adapter.getRemoteDevice("C8:0F:10:00:00:01");
        shadowOf(band).setName("Mi Band 3");
        BluetoothDevice nameless = adapter.getRemoteDevice("C8:0F:10:00:00:02");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(band, nameless)));
        Prefs prefs = new Prefs(app);
        prefs.macAddr = "11:22:33:44:55:66";
        prefs.save();

        MainActivity activity = start();
        activity.findViewById(R.id.btdevices).performClick();
        AlertDialog devices = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter rows = devices.getListView().getAdapter();
        // Expected rows are Auto, the two devices and the manual entry. HashSet order is not
        // fixed, so the devices may be in either row 1 or row 2.
        assertEquals(4, rows.getCount());
        assertEquals("Auto", rows.getItem(0));
        assertTrue(Arrays.asList(rows.getItem(1), rows.getItem(2)).contains("Unknown device\nC8:0F:10:00:00:02"));
        assertEquals("Enter the address by hand", rows.getItem(3));
        int bandRow = rows.getItem(1).equals("Mi Band 3\nC8:0F:10:00:00:01") ? 1 : 2;
        // Picking the band is expected to store its address and the BAND3 type and to show both on
        // screen.
        clickRow(devices, bandRow);
        assertEquals("C8:0F:10:00:00:01", new Prefs(app).macAddr);
        assertEquals(DeviceType.BAND3, new Prefs(app).deviceId);
        assertEquals("C8:0F:10:00:00:01", text(activity.getWindow().getDecorView(), R.id.btaddress));
        assertEquals("Mi Band 3", text(activity.getWindow().getDecorView(), R.id.dev_mode));

        activity.findViewById(R.id.btdevices).performClick();
        clickRow((AlertDialog) ShadowDialog.getLatestDialog(), 3);
        AlertDialog manual = (AlertDialog) ShadowDialog.getLatestDialog();
        find(manual.getWindow().getDecorView(), EditText.class).setText("aa:bb:cc:dd:ee:ff");
        // The spinner's positions match the DeviceType values, so the GTS constant is used as the
        // position.
        find(manual.getWindow().getDecorView(), Spinner.class).setSelection(DeviceType.GTS);
        click(manual, DialogInterface.BUTTON_POSITIVE);
        // The lower-case address is expected to be stored upper-cased.
        assertEquals("AA:BB:CC:DD:EE:FF", new Prefs(app).macAddr);
        assertEquals(DeviceType.GTS, new Prefs(app).deviceId);
        assertEquals("Amazfit GTS", text(activity.getWindow().getDecorView(), R.id.dev_mode));

        // a cancelled entry by hand leaves the stored device as it was
        activity.findViewById(R.id.btdevices).performClick();
        clickRow((AlertDialog) ShadowDialog.getLatestDialog(), 3);
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        ((Switch) activity.findViewById(R.id.switch_screenon)).toggle();
        assertEquals(DeviceType.GTS, new Prefs(app).deviceId);
    }

    @Test
    public void emptyDeviceListAndMissingPermission() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        MainActivity activity = start();
        // With no stored address, the device label reads "No device selected".
        assertEquals("No device selected", text(activity.getWindow().getDecorView(), R.id.dev_mode));
        activity.findViewById(R.id.select_dev).performClick();
        ListAdapter rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        // With no bonded devices the list has two rows, against four when two devices are bonded.
        assertEquals(2, rows.getCount());

        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity.findViewById(R.id.select_dev).performClick();
        // Once the permission is denied, the same button asks for it, using request code 11.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void reconnectClosesAndOpensTheConnection() {
        Prefs prefs = new Prefs(app);
        prefs.macAddr = Watch.MAC;
        prefs.save();
        Watch watch = new Watch("Amazfit Bip");
        MainActivity activity = start();
        // Counted after start(), so connections made while the activity loads are excluded; the
        // button is expected to add exactly one.
        int connections = watch.connections();
        activity.findViewById(R.id.reconf).performClick();
        assertEquals(connections + 1, watch.connections());
    }

    @Test
    public void ignoreAndReplacementListsAreSavedAndShown() {
        MainActivity activity = start();
        activity.findViewById(R.id.ignor_btn).performClick();
        AlertDialog ignore = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ignore.findViewById(R.id.input1)).setText("Promo\n\nSale ");
        ((EditText) ignore.findViewById(R.id.input2)).setText("spam");
        click(ignore, DialogInterface.BUTTON_POSITIVE);
        assertEquals("\"Promo\", \"Sale\"", text(activity.getWindow().getDecorView(), R.id.ignort_list));
        assertEquals("\"spam\"", text(activity.getWindow().getDecorView(), R.id.ignor_list));
        assertEquals(Arrays.asList("Promo", "Sale"), new Prefs(app).ignoredTitList);

        activity.findViewById(R.id.replace_chars_btn).performClick();
        AlertDialog replace = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = replace.findViewById(R.id.input1);
        Button template = replace.findViewById(R.id.template_button);
        // The template button is hidden while the input holds text and is shown once the input is
        // emptied.
        assertEquals(View.GONE, template.getVisibility());
        input.setText("");
        assertEquals(View.VISIBLE, template.getVisibility());
        template.performClick();
        assertEquals(app.getString(R.string.replace_char_templ), input.getText().toString());
        // The second line has no space and is dropped, and "a b" is shown as "a → b".
        input.setText("a b\nbroken");
        click(replace, DialogInterface.BUTTON_POSITIVE);
        assertEquals("\"a → b\"", text(activity.getWindow().getDecorView(), R.id.replace_chars_list));
        assertEquals(Arrays.asList("a b"), new Prefs(app).replaceCharsList);
    }

    @Test
    public void ratingPromptAfterEnoughStartsKeepsTheChoice() {
        // The first four starts show no AlertDialog. The start count is kept in storage, so it
        // grows across activities.
        for (int i = 0; i < 4; i++) {
            start();
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        }
        MainActivity fifth = start();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.rate_message), ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
        click(rate, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(fifth).getNextStartedActivity().getDataString());

        // reset() clears the latest dialog, so the final check sees only dialogs from the next six
        // starts; once a choice has been made, no prompt is expected again.
        ShadowDialog.reset();
        for (int i = 0; i < 6; i++) {
            start();
        }
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
