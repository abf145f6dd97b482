/*
 * Main settings screen. onCreate binds the switches and the style spinner to fields of the shared
 * prefs object; each change saves prefs and calls updatePrefs. Buttons open dialogs for the two
 * ignore lists, for choosing a bonded Bluetooth device and for typing a MAC address by hand.
 * Dialog OK handlers write prefs, save, then redraw the summary they changed. onResume reloads
 * prefs and redraws the app list, ignore-list and Bluetooth summaries, so values saved while
 * another screen was in front appear here. prefs.firstRun decides whether the help banner is
 * shown.
 */
package com.pellavio.notificationbridge.activites;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavio.notificationbridge.R;
import com.pellavio.notificationbridge.ble.Bluetooth;
import com.pellavio.notificationbridge.ble.DeviceType;
import com.pellavio.notificationbridge.model.gui.BtDevice;
import com.pellavio.notificationbridge.model.icons.AppInfo;
import com.pellavio.notificationbridge.parts.Rate;

import java.util.List;

public class MainActivity extends AppActivity {

    private Spinner spinner;

    /**
     * Shows prefs.ignoredList as a quoted, comma-separated summary; ignorTitList does the same for
     * prefs.ignoredTitList.
     */
    private TextView ignorList;
    private TextView ignorTitList;

    private TextView selectedAppsList;
    private TextView selctedAppsTitle;
    private TextView btAddress;
    private TextView btMode;
    private TextView selectDevice;

    /**
     * Used by the device dialog, the reconnect button and the status refresh, and released to null
     * in onDestroy.
     */
    private Bluetooth bt;

    /**
     * Help banner; it is visible while prefs.firstRun is set, until the user closes it.
     */
    private LinearLayout notyLayout;
    private TextView notyText;

    @Override
    public int getRootView() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rate.RateSetup(this);
        bt = new Bluetooth(this, prefs);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        getSupportActionBar().setSubtitle(R.string.app_surname);
        // Only a toast is shown here; the screen still loads, and updateBtInfo later puts the same
        // message in the status line.
        if (!Bluetooth.supportsBluetoothLE(this)) {
            Toast.makeText(this, getString(R.string.noble), Toast.LENGTH_LONG).show();
        }
        ImageButton test = (ImageButton) findViewById(R.id.test);
        test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSendTextActivity();
            }
        });
        // A short press opens the compose screen, while a long press calls testAlert instead;
        // returning true stops the short-press handler from also firing.
        test.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                testAlert();
                return true;
            }
        });
        LinearLayout appsListBtn = (LinearLayout) findViewById(R.id.list_btn);
        appsListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppsListActivity();
            }
        });
        LinearLayout ignorListBtn = (LinearLayout) findViewById(R.id.ignor_btn);
        ignorListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIgnorListDialog();
            }
        });

        ignorList = (TextView) findViewById(R.id.ignor_list);
        ignorTitList = (TextView) findViewById(R.id.ignort_list);
        selectedAppsList = (TextView) findViewById(R.id.selcted_apps_list);
        selctedAppsTitle = (TextView) findViewById(R.id.select_apps_title);
        btAddress = (TextView) findViewById(R.id.btaddress);
        btMode = (TextView) findViewById(R.id.dev_mode);
        selectDevice = (TextView) findViewById(R.id.select_dev);
        // Tapping this label and the scan button further down both open the same device dialog.
        selectDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanDevices();
            }
        });

        Switch aSwitch = (Switch) findViewById(R.id.switch_replacer);
        // The saved state is applied before the listener is attached, so restoring it does not
        // trigger a save and an updatePrefs call.
        aSwitch.setChecked(prefs.stringReplacer);
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.stringReplacer = isChecked;
                prefs.save();
                updatePrefs();
            }
        });

        Switch aSwitch2 = (Switch) findViewById(R.id.switch_service);
        aSwitch2.setChecked(prefs.serviceEnable);
        aSwitch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.serviceEnable = isChecked;
                prefs.save();
                updatePrefs();
            }
        });

        Switch aSwitch3 = (Switch) findViewById(R.id.switch_screenon);
        aSwitch3.setChecked(prefs.notScreenOn);
        aSwitch3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.notScreenOn = isChecked;
                prefs.save();
                updatePrefs();
            }
        });
        Switch aSwitch4 = (Switch) findViewById(R.id.switch_notification);
        aSwitch4.setChecked(prefs.notification);
        aSwitch4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.notification = isChecked;
                prefs.save();
                updatePrefs();
            }
        });
        // prefs.style holds the spinner position itself, so the order of the style entries decides
        // what each saved number means.
        spinner = (Spinner) findViewById(R.id.spinner_style);
        // Spinner style
        spinner.setSelection(prefs.style);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                prefs.style = position;
                prefs.save();
                updatePrefs();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ImageButton reconf = (ImageButton) findViewById(R.id.reconf);
        reconf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reconfBt();
            }
        });

        ImageButton scan = (ImageButton) findViewById(R.id.btdevices);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanDevices();
            }
        });

        notyLayout = (LinearLayout) findViewById(R.id.noty_block);
        notyText = (TextView) findViewById(R.id.noty_text);

        ImageButton noty_close = (ImageButton) findViewById(R.id.noty_close);
        // Closing the banner clears firstRun and saves it, so it stays hidden on later launches.
        noty_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notyLayout.setVisibility(View.GONE);
                prefs.firstRun = false;
                prefs.save();
            }
        });
        if (prefs.firstRun) {
            showNotyMsg();
        }
    }

    /**
     * Shows the banner again and sets firstRun, so it also comes back on the next launch until the
     * user closes it.
     */
    @Override
    public void openHelp() {
        showNotyMsg();
        prefs.firstRun = true;
        prefs.save();
    }

    private void showNotyMsg() {
        notyText.setText(getString(R.string.noty));
        notyLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Builds a dialog with two multi-line fields: the upper one edits prefs.ignoredTitList and the
     * lower one edits prefs.ignoredList. Nothing is saved unless OK is pressed.
     */
    private void openIgnorListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ignoring_list_btn);
        final EditText inputt = new EditText(this);
        final EditText input = new EditText(this);
        LinearLayout lila1 = new LinearLayout(this);
        lila1.setOrientation(LinearLayout.VERTICAL);
        TextView p = new TextView(this);
        p.setText(getString(R.string.ingort_label));
        p.setPadding(10, 20, 0, 0);
        lila1.addView(p);

        // getIgnoredString turns the stored list into editable text, and setIgnoredString in the
        // OK handler turns it back.
        inputt.setText(prefs.getIgnoredString(prefs.ignoredTitList));
        inputt.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputt.setSingleLine(false);
        inputt.setLines(5);
        inputt.setMaxLines(99);
        inputt.setGravity(Gravity.TOP | Gravity.LEFT);
        lila1.addView(inputt);

        TextView p2 = new TextView(this);
        p2.setText(getString(R.string.ingor_label));
        p2.setPadding(10, 20, 0, 0);
        lila1.addView(p2);

        input.setText(prefs.getIgnoredString(prefs.ignoredList));
        input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setSingleLine(false);
        input.setLines(5);
        input.setMaxLines(99);
        input.setGravity(Gravity.TOP | Gravity.LEFT);
        lila1.addView(input);
        builder.setView(lila1);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.setIgnoredString(input.getText().toString(), prefs.ignoredList);
                prefs.setIgnoredString(inputt.getText().toString(), prefs.ignoredTitList);
                prefs.save();
                dialog.dismiss();
                // Redraws both summaries from the lists that were just saved, then updatePrefs
                // runs with the new values.
                updateIgnoredList();
                updatePrefs();
            }
        });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
        // Runs after show so the cursor starts at the end of the lower field's existing text.
        input.setSelection(input.getText().length());
    }

    /**
     * Offers a single-choice list built from the bonded devices. The choice is stored in
     * prefs.macAddr and prefs.deviceId, or it opens the manual MAC dialog.
     */
    private void scanDevices() {
        final List<BtDevice> devices = bt.getBoundedDevices();
        // If getBoundedDevices returns null, no dialog opens at all.
        if (devices == null) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_settings_bt);
        builder.setTitle(getString(R.string.select_device));
        // The row layout is: index 0 is automatic, indexes 1..n are the bonded devices in list
        // order, and the last index is manual MAC entry.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add(getString(R.string.auto));
        for (BtDevice s : devices) {
            // Each row is the name and the hardware address on two lines; a null or empty name is
            // replaced by the unknown-device label.
            arrayAdapter.add((s.name != null && !s.name.isEmpty()) ? s.name + "\n" + s.hw : getString(R.string.unknown_device) + "\n" + s.hw);
        }
        arrayAdapter.add(getString(R.string.input_mac));
        builder.setNegativeButton(this.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Automatic mode stores the all-zero address with device id 0; updateBtInfo
                // displays that address as "no device selected".
                if (which == 0) {
                    prefs.macAddr = "00:00:00:00:00:00";
                    prefs.deviceId = 0;
                } else {
                    // Removes the automatic row's offset. With two bonded devices, which 1 and 2
                    // map to list indexes 0 and 1, and which 3 gives m_wich 2, which reaches size
                    // 2 and opens manual entry.
                    int m_wich = which - 1;
                    if (m_wich >= devices.size()) {
                        // This is not saved here; it is saved only if the MAC dialog is confirmed.
                        // Cancelling that dialog reloads the saved value.
                        prefs.deviceId = 0;
                        editMac();
                        return;
                    }
                    BtDevice dev = devices.get(m_wich);
                    prefs.macAddr = dev.hw;
                    // The device type is taken from the bonded device's name through
                    // DeviceType.getTypeByName.
                    prefs.deviceId = DeviceType.getTypeByName(dev.name);
                }
                // Save comes first, so updateBt and the status refresh work from the stored
                // choice.
                prefs.save();
                updateBt();
                updateBtInfo();
            }
        });
        builder.show();
    }

    /**
     * Dialog for entering a MAC address and picking a device type. OK saves both; every other way
     * of closing it reloads prefs, which drops unsaved edits such as the deviceId reset made in
     * scanDevices.
     */
    private void editMac() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_mac_edit));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText input = new EditText(this);
        // Specify the type of input expected
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // Prefilled with the current prefs.macAddr, so an all-zero or previously typed value
        // appears for editing.
        input.setText(prefs.macAddr);
        layout.addView(input);
        // This local spinner shadows the style spinner field. It starts at position 0, not at the
        // current deviceId.
        final Spinner spinner = new Spinner(this);
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.devs));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        layout.addView(spinner);
        builder.setView(layout);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The position in R.array.devs is stored directly as the device id, so the array's
                // order decides which id each entry saves.
                prefs.deviceId = spinner.getSelectedItemPosition();
                // Uppercased before saving, e.g. "aa:bb:cc:dd:ee:ff" is stored as
                // "AA:BB:CC:DD:EE:FF".
                prefs.macAddr = input.getText().toString().toUpperCase();
                prefs.save();
                updateBt();
                updateBtInfo();
                // cancel also fires the OnCancelListener below, which reloads the values that were
                // just saved.
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Cancel, Back and a tap outside the dialog all end here, so prefs are restored from
        // storage whenever OK was not used.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                prefs.load(MainActivity.this);
            }
        });
        builder.show();
    }

    private void reconfBt() {
        bt.reconnect();
    }

    private void openAppsListActivity() {
        Intent intent = new Intent(this, AppsListActivity.class);
        startActivity(intent);
    }

    private void openSendTextActivity() {
        Intent intent = new Intent(this, SendTextActivity.class);
        startActivity(intent);
    }

    /**
     * Reloads prefs and sets the title to the count in parentheses and the list to the app names
     * joined by ", ". For example, apps A and B give "(2)" and "A, B"; with no apps the list text
     * is empty.
     */
    private void updateAppsList() {
        prefs.load(MainActivity.this);
        int count = prefs.apps.size();
        selctedAppsTitle.setText(getString(R.string.chosen_apps) + " " + "(" + Integer.toString(count) + ")");
        StringBuilder sb = new StringBuilder();
        if (count > 0) {
            int i = 0;
            for (AppInfo app : prefs.apps) {
                if (i > 0) sb.append(", ");
                sb.append(app.name);
                i++;
            }
        } else {
            sb.append("");
        }

        selectedAppsList.setText(sb.toString());
    }

    /**
     * Sets the Bluetooth status line to one of four states: no BLE support, a null address
     * (disabled), the all-zero or an empty address (no device), or a real address shown with its
     * device type name. The select-device label is visible only in the disabled and no-device
     * states.
     */
    private void updateBtInfo() {
        bt.close();

        if (!Bluetooth.supportsBluetoothLE(this)) {
            btMode.setText(getString(R.string.noble));
            btAddress.setText("");
            selectDevice.setVisibility(View.GONE);
        } else {

            String address = bt.getAddress();

            if (address == null) {
                btMode.setText(getString(R.string.btdisabled));
                btAddress.setText("");
                selectDevice.setVisibility(View.VISIBLE);
            } else if (address.equals("00:00:00:00:00:00") || address.isEmpty()) {
                btMode.setText(getString(R.string.dev_notsel));
                btAddress.setText("");
                selectDevice.setVisibility(View.VISIBLE);
            } else {
                btAddress.setText(address);
                // DeviceType.getDevName maps the saved deviceId to a display name.
                btMode.setText(DeviceType.getDevName(this, prefs.deviceId));
                selectDevice.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Drops references to the Bluetooth helper and some of the views once the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        bt = null;
        selectedAppsList = null;
        selctedAppsTitle = null;
        btAddress = null;
        btMode = null;
    }

    /**
     * The reload comes first, so all three summaries show values saved while another screen was
     * open.
     */
    @Override
    protected void onResume() {
        super.onResume();
        prefs.load(this);
        updateAppsList();
        updateIgnoredList();
        updateBtInfo();
    }

    /**
     * Joins each list as quoted items separated by ", ". For example, ["a","b"] becomes "a", "b"
     * with each item in quotes, and an empty list gives empty text.
     */
    private void updateIgnoredList() {

        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String igno : prefs.ignoredList) {
            if (i > 0) sb.append(", ");
            sb.append("\"").append(igno).append("\"");
            i++;
        }
        ignorList.setText(sb.toString());

        sb = new StringBuilder();
        i = 0;
        for (String igno : prefs.ignoredTitList) {
            if (i > 0) sb.append(", ");
            sb.append("\"").append(igno).append("\"");
            i++;
        }
        ignorTitList.setText(sb.toString());

    }

}
