/*
 * Main settings screen of the app. onCreate binds each switch, spinner, button and dialog to a
 * field of the inherited prefs object. Every change writes that field, calls prefs.save() and then
 * updatePrefs(). onResume starts the service, reloads prefs from storage and refreshes the summary
 * texts for chosen apps, ignore lists, character replacements and the Bluetooth device. Device
 * choice runs through scanDevices, whose list ends in a manual row that opens editMac. From API 31
 * on, the Bluetooth steps first check BLUETOOTH_PERMISSIONS_S, and a grant for request code 11
 * resumes an interrupted scan.
 */
package com.pellavio.notificationbridge.activities;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdSize;
import com.pellavio.notificationbridge.R;
import com.pellavio.notificationbridge.ble.Bluetooth;
import com.pellavio.notificationbridge.ble.DeviceType;
import com.pellavio.notificationbridge.model.dnd.Time;
import com.pellavio.notificationbridge.model.gui.BtDevice;
import com.pellavio.notificationbridge.model.icons.AppInfo;
import com.pellavio.notificationbridge.parts.Prefs;
import com.pellavio.notificationbridge.parts.Rate;
import com.pellavio.notificationbridge.services.Service;
import com.pellavio.notificationbridge.util.Tests;

import java.util.List;
import java.util.Objects;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Gets prefs, updatePrefs, updateBt and BLUETOOTH_PERMISSIONS_S from AppActivity. getRootView and
 * getAdSize hand that base class the layout and the banner size for this screen.
 */
public class MainActivity extends AppActivity {

    /**
     * Static, so it is shared by every instance, but onCreate sets it to false each time.
     * updateBtInfo uses it to fire the Bluetooth permission request at most once after each
     * creation; later calls without the permission show a message instead.
     */
    private static boolean btAccessFirst; // Bluetooth permission already requested once
    /**
     * Built in onCreate from the same prefs object the listeners edit. updateBtInfo reads the
     * current address from it, and the refresh button asks it to reconnect.
     */
    private Bluetooth bt; // Create BT Service  // Crear servicio Bluetooth
    private TextView selctedAppsTitle; // Label
    private TextView selectedAppsList; // Text
    private TextView ignorList; // Text
    private TextView btMode; // Text
    private TextView btAddress; // Text
    private TextView selectDevice; // Label
    private TextView ignorTitList;
    private TextView replaceCharsList;
    private LinearLayout notyLayout; // Blok
    private TextView notyText; // Text
    private Button dndFrom;
    private Button dndTo;

    @Override
    public int getRootView() {
        return R.layout.activity_main;
    }

    @Override
    public AdSize getAdSize() {
        return AdSize.SMART_BANNER;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Rating prompt setup
        Rate.RateSetup(this);

        // Constructor
        bt = new Bluetooth(this, prefs);
        // Resetting here lets the first updateBtInfo after creation, run from onResume, ask for
        // the permission again even if an earlier instance already asked.
        btAccessFirst = false;
        // requireNonNull throws at once if the theme gives no action bar. The two
        // getSupportActionBar calls below rely on that check having passed.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true); // Logo

        getSupportActionBar().setTitle(getString(R.string.app_name));
        getSupportActionBar().setSubtitle(R.string.app_surname);

        // Only a toast; setup goes on. updateBtInfo later writes the same message into the device
        // status line and hides the select label.
        if (!Bluetooth.supportsBluetoothLE(this)) {
            Toast.makeText(this, getString(R.string.noble), Toast.LENGTH_LONG).show();
        }

        // test
        ImageButton test = findViewById(R.id.test);
        test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSendTextActivity();
            }
        });
        // Returning true consumes the long press, so the plain click that opens SendTextActivity
        // does not also fire.
        test.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Tests.testAll();
                return true;
            }
        });

        Button rtlMaxLineBtn = findViewById(R.id.button_rtl_line_max_size);
        LinearLayout rtlWrp = findViewById(R.id.rtl_wrp);
        // The row with the max line size button is shown only while RTL support is on. The switch
        // listener below keeps the two in step.
        rtlWrp.setVisibility(prefs.rtlSupport.enable ? View.VISIBLE : View.GONE);

        Switch rtlSwitch = findViewById(R.id.switch_rtl_support);
        rtlSwitch.setChecked(prefs.rtlSupport.enable);

        rtlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rtlWrp.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                // Turning RTL on replaces any custom max line size with the default for the
                // current prefs.deviceId. Turning it off leaves maxLineSize as it was. Both fields
                // are set before the single save, so one write stores them together.
                if (isChecked) {
                    // on enabling, put the device's default maximum size
                    // al habilitar, poner el tamaño máximo predeterminado del dispositivo
                    prefs.rtlSupport.maxLineSize = DeviceType.getRtlMaxLineSize(prefs.deviceId);
                    rtlMaxLineBtn.setText(Integer.toString(prefs.rtlSupport.maxLineSize));
                }
                prefs.rtlSupport.enable = isChecked;
                prefs.save();
                updatePrefs();

            }
        });

        Switch rtlCSwitch = findViewById(R.id.switch_rtl_contextual_support);
        rtlCSwitch.setChecked(prefs.rtlSupport.contextualSupport);

        rtlCSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.rtlSupport.contextualSupport = isChecked;
                prefs.save();
                updatePrefs();
            }
        });

        // The label is set from the stored value before any click, so the picker below opens on
        // the same number the button shows.
        rtlMaxLineBtn.setText(Integer.toString(prefs.rtlSupport.maxLineSize));

        rtlMaxLineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker allows 1 to 99 and starts on the stored size. Nothing is written
                // while scrolling; only the OK button stores the chosen value.
                final NumberPicker numberPicker = new NumberPicker(MainActivity.this);
                numberPicker.setMinValue(1);
                numberPicker.setMaxValue(99);
                numberPicker.setValue(prefs.rtlSupport.maxLineSize);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                alertDialog.setTitle(R.string.rtl_line_max_size);
                alertDialog.setView(numberPicker);
                alertDialog.setCancelable(true);
                // при нажатии "ок" запишем новые значения
                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int id) {
                        int val = numberPicker.getValue();
                        rtlMaxLineBtn.setText(Integer.toString(val));
                        prefs.rtlSupport.maxLineSize = val;
                        prefs.save();
                        updatePrefs();
                    }
                });

                //Cancel - keep the current value
                // Cancelar - mantener el valor actual
                alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                //Auto
                alertDialog.setNeutralButton(R.string.auto, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //we will put default maximum size
                        //pondremos el tamaño máximo predeterminado
                        prefs.rtlSupport.maxLineSize = DeviceType.getRtlMaxLineSize(prefs.deviceId);
                        rtlMaxLineBtn.setText(Integer.toString(prefs.rtlSupport.maxLineSize));
                        prefs.save();
                        updatePrefs();
                    }
                });
                // PopUp Main
                alertDialog.show();
            }
        });

        // Get links to views
        // Obtener enlaces a vistas

        //Applist
        LinearLayout btnList = findViewById(R.id.list_btn);
        btnList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppsListActivity();
            }
        });

        LinearLayout btnIgnorList = findViewById(R.id.ignor_btn);
        btnIgnorList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIgnorListDialog();
            }
        });
        LinearLayout profileList = findViewById(R.id.replace_chars_btn);
        profileList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReplaceCharsListDialog();
            }
        });


        /*
         1. ignorList = TextView (R.id.ignor_list) that displays the list of ignored text strings to the user.

         2. ignorTitList = TextView (R.id.ignort_list) that displays the list of ignored title strings to the user.

         3. selectedAppsList = TextView (R.id.selcted_apps_list) that displays the list of selected apps to the user.

         4. selctedAppsTitle = TextView (R.id.select_apps_title) that displays the title of the selected apps list.
         */
        ignorList = findViewById(R.id.ignor_list);
        ignorTitList = findViewById(R.id.ignort_list);
        replaceCharsList = findViewById(R.id.replace_chars_list);
        selectedAppsList = findViewById(R.id.selcted_apps_list);
        selctedAppsTitle = findViewById(R.id.select_apps_title);
        btAddress = findViewById(R.id.btaddress);
        btMode = findViewById(R.id.dev_mode);
        selectDevice = findViewById(R.id.select_dev);
        // Button "Select device"
        // Botón "Seleccionar dispositivo"
        selectDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanDevices(); // Scanning available devices
            }
        });

        Switch stringReplacerSwitch = findViewById(R.id.switch_replacer);
        // Each switch gets its saved state before its listener is attached. That way the initial
        // setChecked does not fire a save.
        stringReplacerSwitch.setChecked(prefs.stringReplacer);   // Set the status
        stringReplacerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.stringReplacer = isChecked; // Save preferences
                prefs.save();
                updatePrefs(); // Update service preferences
            }
        });

        Switch serviceSwitch = findViewById(R.id.switch_service);
        serviceSwitch.setChecked(prefs.serviceEnable);   // Set State
        serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.serviceEnable = isChecked; // Save preferences
                prefs.save();
                updatePrefs(); // Update service preferences
            }
        });

        Switch textcutSwitch = findViewById(R.id.switch_textcut);
        textcutSwitch.setChecked(prefs.textCut);
        textcutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.textCut = isChecked;
                prefs.save();
                updatePrefs(); // Update service preferences
            }
        });

        Switch onlyOnSwitch = findViewById(R.id.switch_screenon);
        onlyOnSwitch.setChecked(prefs.notScreenOn);
        onlyOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.notScreenOn = isChecked;
                prefs.save();
                updatePrefs(); // Update service preferences
            }
        });


        Switch notificationSwitch = findViewById(R.id.switch_notification);
        notificationSwitch.setChecked(prefs.notification);
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // From API 33 on, posting notifications needs a runtime permission. Switching on
                // without it forces the switch back off, which saves off, and the user has to flip
                // the switch again after granting, because request code 12 is not handled in
                // onRequestPermissionsResult. Switching off needs no permission.
                if(isChecked && Build.VERSION.SDK_INT >= 33) {
                    if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        // setChecked(false) calls this same listener again with isChecked false.
                        // That nested call is what stores and saves the off state before the
                        // request goes out.
                        notificationSwitch.setChecked(false);
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS},12);
                        return;
                    }
                }
                prefs.notification = isChecked; // Guardar estado
                prefs.save();
                updatePrefs(); // Actualizar preferencias de servicio
            }
        });

        Spinner notificationStyle = findViewById(R.id.spinner_style);
        // Although the selection is set before the listener is attached, a Spinner still reports
        // its initial selection once it is laid out. That call rewrites the same style and saves
        // again. prefs.style has to be a valid position in the spinner's entries.
        notificationStyle.setSelection(prefs.style);
        notificationStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int itemPosition, long id) {
                prefs.style = itemPosition;
                prefs.save();
                updatePrefs();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        TextView cfHint = findViewById(R.id.custom_font_hint);
        //Select the state of the hint depending on the "Use smiles" setting
        //Seleccionar el estado de la sugerencia en función de la configuración "Usar sonrisas"
        cfHint.setVisibility(prefs.smilesMode == Prefs.SmilesMode.CUSTOM_FONTS ?
                View.VISIBLE : View.GONE);
        cfHint.setLinksClickable(true);
        // LinkMovementMethod makes the links in the HTML hint clickable. Html.fromHtml turns the
        // string resource into styled text with those links.
        cfHint.setMovementMethod(LinkMovementMethod.getInstance());
        cfHint.setText(Html.fromHtml(getString(R.string.use_custom_fonts)));

        Spinner smiles = findViewById(R.id.spinner_sm);
        smiles.setSelection(prefs.smilesMode);
        smiles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int itemPosition, long id) {
                //enable message if selected CUSTOM_FONTS - Use custom font
                //habilitar mensaje si se selecciona CUSTOM_FONTS - Usar fuente personalizada
                cfHint.setVisibility(itemPosition == Prefs.SmilesMode.CUSTOM_FONTS ?
                        View.VISIBLE : View.GONE);

                prefs.smilesMode = itemPosition;
                prefs.save();
                updatePrefs();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        ImageButton refresh = findViewById(R.id.reconf);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reconfBt();
            }
        });

        ImageButton btdev = findViewById(R.id.btdevices);
        btdev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanDevices(); // Scanning available devices
            }
        });

        notyLayout = findViewById(R.id.noty_block);
        notyText = findViewById(R.id.noty_text);
        ImageButton notyClose = findViewById(R.id.noty_close);
        // Closing the panel clears firstRun, so it no longer opens on the next onCreate. openHelp
        // sets the flag back to true.
        notyClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                notyLayout.setVisibility(View.GONE);
                prefs.firstRun = false;
                prefs.save();
            }
        });


        //DND time picker section

        LinearLayout dndwrp = findViewById(R.id.dnd_wrp);

        Switch dndSwitch = findViewById(R.id.dnd_enable);
        dndSwitch.setChecked(prefs.dndTime.isEnable());
        // The From and To time buttons are shown only while the quiet-hours window is enabled. The
        // switch listener keeps this in step.
        dndwrp.setVisibility(!prefs.dndTime.isEnable() ? View.GONE : View.VISIBLE);
        dndSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.dndTime.setEnable(isChecked);
                prefs.save();
                updatePrefs();
                dndwrp.setVisibility(!isChecked ? View.GONE : View.VISIBLE);
            }
        });


        dndFrom = findViewById(R.id.dnd_from_btn);
        dndTo = findViewById(R.id.dnd_to_btn);
        // Runs only after both buttons are found. The null checks inside guard any call made
        // before that point.
        dndButtonsUpdate();

        dndFrom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPickerTimeDialog(DNDPicker.FROM);
            }
        });
        dndTo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPickerTimeDialog(DNDPicker.TO);
            }
        });
        //--------------Do Not Disturb---------------------
        //Help screen
        if (prefs.firstRun) {
            showNotyMsg();  // Show message
        }
    }


    /**
     * Writes the stored start and end of the quiet-hours window onto the two buttons, using the
     * Time objects' toString. It is called at setup and after each time is picked.
     */
    private void dndButtonsUpdate() {
        if (dndFrom != null) {
            dndFrom.setText(prefs.dndTime.getTimeFrom().toString());
        }

        if (dndTo != null) {
            dndTo.setText(prefs.dndTime.getTimeTo().toString());
        }
    }

    @Override
    public void openHelp() {
        showNotyMsg();
        prefs.firstRun = true;
        prefs.save(); // Save Preferences
    }


    //select time dialog
    //seleccionar diálogo de tiempo
    private enum DNDPicker {FROM, TO}

    private void showPickerTimeDialog(final DNDPicker picker) {
        Time time;

        switch (picker) {
            case FROM:
                time = prefs.dndTime.getTimeFrom();
                break;
            case TO:
                time = prefs.dndTime.getTimeTo();
                break;
            // Both enum values are handled above. The default only gives time a value on every
            // path, as Java's definite-assignment rule for a switch on an enum requires.
            default:
                time = new Time();
        }

        // Opens a 24-hour picker on the stored time for the chosen end. On confirm, a new Time
        // replaces that end, then save, updatePrefs and the button labels follow in that order.
        // Cancelling the dialog writes nothing.
        TimePickerDialog mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                Time time = new Time(selectedHour, selectedMinute);
                switch (picker) {
                    case FROM:
                        prefs.dndTime.setTimeFrom(time);
                        break;
                    case TO:
                        prefs.dndTime.setTimeTo(time);
                        break;
                }

                prefs.save();
                updatePrefs();
                dndButtonsUpdate();
            }
        }, time.getHour(), time.getMinute(), true);
        mTimePicker.show();
    }


    //--------------------noty---------------------
    private void showNotyMsg() {
        notyText.setText(getString(R.string.noty)); // Set the text
        notyLayout.setVisibility(View.VISIBLE);
    }


    // User events
    private void openIgnorListDialog() {
        // Shows the stored title list and text list as editable text. On OK, setListString turns
        // each field back into its list. The save comes before updateIgnoredList, which reads
        // those lists to build the summary.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ignoring_list_btn); // title

        View v = getLayoutInflater().inflate(R.layout.blacklist, null);
        final EditText titlesInput = v.findViewById(R.id.input1); // Edit line  // Editar línea
        final EditText textsInput = v.findViewById(R.id.input2);

        titlesInput.setText(prefs.getListString(prefs.ignoredTitList));
        textsInput.setText(prefs.getListString(prefs.ignoredList));

        builder.setView(v);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {   // "Yes" button
            // Botón "Sí"
            public void onClick(DialogInterface dialog, int which) {
                prefs.setListString(titlesInput.getText().toString(), prefs.ignoredTitList);
                prefs.setListString(textsInput.getText().toString(), prefs.ignoredList);

                prefs.save();   // Save settings
                dialog.dismiss();

                updateIgnoredList(); // Update list
                updatePrefs();
            }
        });

        // Button No
        //Botón No
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        // Runs after show() so the cursor in each prefilled field starts at the end of its text.
        titlesInput.setSelection(titlesInput.getText().length());
        textsInput.setSelection(textsInput.getText().length());
    }


    /**
     * Edits the character replacement list as one text field. OK stores it through
     * setListWithFixString, saves, then refreshes the summary and calls updatePrefs.
     */
    private void openReplaceCharsListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.replace_chars_btn); // title

        View v = getLayoutInflater().inflate(R.layout.replacecharslist, null);
        final EditText listInput = v.findViewById(R.id.input1); // Edit line
        // Editar línea

        final Button button = v.findViewById(R.id.template_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the template text fires the TextWatcher below, which hides the button
                // once the text holds a space between other characters.
                listInput.setText(R.string.replace_char_templ);
            }
        });

        String listString = prefs.getListString(prefs.replaceCharsList);
        listInput.setText(listString);
        // The template button starts visible only when the stored list is empty.
        button.setVisibility(listString.isEmpty() ? View.VISIBLE : View.GONE);

        listInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs of spaces are collapsed first. For example, "a   b" becomes "a b", which
                // contains a space and so hides the button. "abc" has no space, and "   "
                // collapses to a single space, so both keep the button shown.
                String str = s.toString().replaceAll(" +", " ");
                if (!str.isEmpty() && str.contains(" ") && !str.equals(" ")) {
                    button.setVisibility(View.GONE);
                } else {
                    button.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        builder.setView(v);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {   // "Yes" button
            // Botón "Sí"
            public void onClick(DialogInterface dialog, int which) {
                prefs.setListWithFixString(listInput.getText().toString(), prefs.replaceCharsList);
                prefs.save();   // Save settings  // Guardar configuración
                dialog.dismiss();
                updateReplaceCharsList(); // Update list  // Actualizar lista
                updatePrefs();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        listInput.setSelection(listInput.getText().length());
    }


    private void scanDevices() {
        // From API 31 on, a missing permission stops the scan and asks for it with request code
        // 11. onRequestPermissionsResult calls scanDevices again once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            if (!EasyPermissions.hasPermissions(this, BLUETOOTH_PERMISSIONS_S)) {
                EasyPermissions.requestPermissions(MainActivity.this, getString(R.string.bt_perm), 11, BLUETOOTH_PERMISSIONS_S);
                return;
            }

        final List<BtDevice> devlist = bt.getBoundedDevices();
        if (devlist == null) {
            return; // Bluetooth is not supported
            // Bluetooth no es compatible
        }

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this); // Dialog
        // Dialogar
        builderSingle.setIcon(R.drawable.ic_settings_bt);
        builderSingle.setTitle(getString(R.string.select_device));

        // Rows are Auto at index 0, then one row per bonded device, then the manual entry row.
        // With two devices there are four rows; pressing row 3 gives which 2 after the decrement,
        // which is not below devlist.size() 2, so editMac opens.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);

        arrayAdapter.add(getString(R.string.auto));

        for (BtDevice dev : devlist) { // Formed a list
            String devname;
            if (dev.name == null || dev.name.isEmpty()) { // The device has no name
                devname = getString(R.string.unknown_device);
            } else {
                devname = dev.name;
            }
            // Each row shows the name, or unknown_device when the name is null or empty, and the
            // hardware address on a second line.
            arrayAdapter.add(devname + "\n" + dev.hw);
        }
        arrayAdapter.add(getString(R.string.input_mac)); // Enter manually

        builderSingle.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    prefs.macAddr = "00:00:00:00:00:00";
                    prefs.deviceId = DeviceType.BIP; // As default
                } else {

                    // Shifts the row index down past the Auto row so it indexes devlist directly.
                    which--;

                    // Only the trailing manual-entry row gets here. deviceId is reset in memory
                    // but not saved at this point; editMac saves both fields only when its OK
                    // button is pressed, and cancelling it reloads the saved ones.
                    if (which >= devlist.size()) {
                        prefs.deviceId = DeviceType.BIP; // As default
                        editMac();
                        return;
                    }

                    BtDevice dev = devlist.get(which);
                    prefs.macAddr = dev.hw; // reading MAC address based on selection
                    //lectura de la dirección MAC basada en la selección
                    // Device type
                    //tipo de dispositivo
                    prefs.deviceId = DeviceType.getTypeByName(dev.name);
                }
                // Saves first, then updateBt and updateBtInfo refresh the connection and the
                // status texts.
                prefs.save(); // Save preferences
                updateBt();   // Update them
                updateBtInfo(); // Update bluetooth info
            }
        });
        builderSingle.show(); // Show menu
    }

    // custom MAC input
    private void editMac() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_mac_edit));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText input = new EditText(this); // Add fields for editing
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(prefs.macAddr);
        layout.addView(input);

        final Spinner devSpin = new Spinner(this); // Add spinner to select the device type
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.devs));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The spinner starts on its first entry. Its position is stored as prefs.deviceId, so the
        // order of R.array.devs must match the DeviceType ids.
        devSpin.setAdapter(adapter);

        layout.addView(devSpin);

        builder.setView(layout);

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.deviceId = devSpin.getSelectedItemPosition(); // Selecting the device type
                // The address is uppercased before storing; for example, "aa:bb:cc:dd:ee:ff" is
                // saved as "AA:BB:CC:DD:EE:FF".
                prefs.macAddr = input.getText().toString().toUpperCase();
                prefs.save();

                updateBt();     // Update
                updateBtInfo(); // bluetooth information
                // cancel() also fires the cancel listener below, so prefs.load runs right after
                // this save. The save has to stay before this call.
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Because the dialog is cancelable by default, this also runs on back press or a tap
        // outside. Either way the in-memory prefs are reloaded from storage.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                prefs.load(MainActivity.this); // Drops the unsaved device type reset
            }
        });
        builder.show();
    }

    private void reconfBt() {
        bt.reconnect(); // Reconecting
        //reconectando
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
     * Reloads prefs itself, then shows the app count in the title and the names joined by ", ".
     * For example, apps A and B give "... (2)" and "A, B". An empty list gives "(0)" and empty
     * text.
     */
    private void updateAppsList() {
        prefs.load(this);
        int appsCount = prefs.apps.size();

        String prefix = getString(R.string.chosen_apps);
        String count = Integer.toString(appsCount);
        selctedAppsTitle.setText(prefix + " (" + count + ")");

        StringBuilder appsList = new StringBuilder();
        int i = 0; // We will display the list by separating all applications with a comma

        if (appsCount > 0) {
            for (AppInfo app : prefs.apps) {
                if (i++ > 0) {
                    appsList.append(", ");
                }
                appsList.append(app.name);
            }
        } else {
            appsList.append("");
        }

        selectedAppsList.setText(appsList.toString());
    }

    private void updateBtInfo() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            if (!EasyPermissions.hasPermissions(this, BLUETOOTH_PERMISSIONS_S)) {
                // The first call without the permission sends the request with code 10 and leaves
                // the texts unchanged. Later calls show bt_perm, clear the address, hide the
                // select label and show a toast.
                if (!btAccessFirst) {
                    btAccessFirst = true;
                    EasyPermissions.requestPermissions(MainActivity.this, getString(R.string.bt_perm), 10, BLUETOOTH_PERMISSIONS_S);
                } else {
                    btMode.setText(getString(R.string.bt_perm));
                    btAddress.setText("");
                    selectDevice.setVisibility(View.GONE);
                    Toast.makeText(this, R.string.bt_perm, Toast.LENGTH_LONG).show();
                }
                return;
            }

        bt.close(); // Close it first  // Cerrarlo primero
        if (!Bluetooth.supportsBluetoothLE(this)) {// If bluetooth is not supported, display it instead
            btMode.setText(getString(R.string.noble));
            btAddress.setText("");
            selectDevice.setVisibility(View.GONE);
        } else { //Otherwise:
            // Four outcomes. No LE support shows noble. A null address shows btdisabled. An
            // all-zero or empty address shows dev_notsel. Any other address is shown with its
            // device type name. The select label is visible only in the null and not-selected
            // cases.
            String res = bt.getAddress();
            if (res == null) {
                btMode.setText(getString(R.string.btdisabled));
                btAddress.setText("");
                selectDevice.setVisibility(View.VISIBLE);
            } else if (res.equals("00:00:00:00:00:00") || res.isEmpty()) {
                btMode.setText(getString(R.string.dev_notsel));
                btAddress.setText("");
                selectDevice.setVisibility(View.VISIBLE);
            } else {
                btAddress.setText(res);
                btMode.setText(DeviceType.getDevName(this, prefs.deviceId));   // Device type
                // tipo de dispositivo
                selectDevice.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        bt = null;
        selectedAppsList = null;
        selctedAppsTitle = null;
        btAddress = null;
        btMode = null;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A failure to start the service is only logged, so the screen still refreshes below.
        try {
            Service.start(this);        // starting the service
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Loading comes before the refresh calls so the summaries show what is in storage now.
        prefs.load(this);     // loading preferences
        updateAppsList();       // selected apps
        updateIgnoredList();
        updateReplaceCharsList();
        updateBtInfo(); // BT settings
    }


    // Updating list of character replacements
    // Actualización de la lista de reemplazos de caracteres
    private void updateReplaceCharsList() {
        StringBuilder list = new StringBuilder();
        int i = 0;
        for (String item : prefs.replaceCharsList) {
            if (i++ > 0) {
                list.append("\n");
            }
            list.append("\"");
            list.append(item.replace(" ", " → "));
            list.append("\"");
        }
        replaceCharsList.setText(list.toString());
    }


    // Updating list of ignored lines
    // Actualización de la lista de líneas ignoradas
    private void updateIgnoredList() {
        {   // Strings
            StringBuilder list1 = new StringBuilder();
            int i = 0;
            for (String item : prefs.ignoredList) {
                if (i++ > 0) {
                    list1.append(", ");
                }
                list1.append("\"");
                list1.append(item);
                list1.append("\"");
            }
                   ignorList.setText(list1.toString());
        }

        {   // Headlines
            StringBuilder list2 = new StringBuilder();
              int i = 0;
              for (String item : prefs.ignoredTitList) {
                if (i++ > 0) {
                    list2.append(", ");
                    }
                    list2.append("\"");
                    list2.append(item);
                    list2.append("\"");
             }
                  ignorTitList.setText(list2.toString());
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to EasyPermissions. Only request code 11 is acted on here, and only
        // when all Bluetooth permissions are now held: that re-runs scanDevices to finish the
        // device choice the user started.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            if (EasyPermissions.hasPermissions(this, BLUETOOTH_PERMISSIONS_S))
                if (requestCode == 11) scanDevices();
    }
}
