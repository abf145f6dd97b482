/*
 * Lists every launcher app on the device with a switch and lets the user pick which apps are kept
 * in Prefs.apps, each with a per-app icon, style, ongoing and big-text setting. refresh starts a
 * LoadListTask that builds one row per app, sorted by label, and keeps a ListItem for each row in
 * the list field. The syncJob flag is true from the task's construction until its onPostExecute.
 * While it is true, filterList, the filter spinner and saveList do nothing. Pressing back or
 * tapping the toolbar rebuilds Prefs.apps from the switches that are on, saves it and closes the
 * screen.
 */
package com.pellavio.notificationbridge.activites;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.pellavio.notificationbridge.R;
import com.pellavio.notificationbridge.activites.spinner.SpinnerAdapter;
import com.pellavio.notificationbridge.activites.spinner.SpinnerItem;
import com.pellavio.notificationbridge.model.gui.ListItem;
import com.pellavio.notificationbridge.model.icons.AppIcon;
import com.pellavio.notificationbridge.model.icons.AppInfo;
import com.pellavio.notificationbridge.model.icons.BipIcon;
import com.pellavio.notificationbridge.parts.Prefs;
import com.pellavio.notificationbridge.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsListActivity extends AppActivity {

    /**
     * One entry per row added by LoadListTask. filterList, saveList and onDestroy all walk this
     * list.
     */
    private List<ListItem> list;
    /**
     * True while a LoadListTask is building rows. Code that reads the list or the filter waits
     * until it is false.
     */
    private boolean syncJob = false;
    private Prefs prefs;
    private LinearLayout container;
    private ProgressBar progressBar;
    private LinearLayout searchBar;
    private EditText search;
    private ImageButton clear;
    private Context context;

    @Override
    public void onBackPressed() {
        // Back does not simply close the screen. It goes through saveList, which saves first and
        // then calls finish.
        saveList();
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        context = this;

        list = new ArrayList<>();
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_back);
        getSupportActionBar().setTitle(R.string.title_activity_list_apps);
        getSupportActionBar().setSubtitle(R.string.subtitle_activity_list_apps);

        Toolbar action_bar = (Toolbar) findViewById(R.id.action_bar);
        if (action_bar != null) {
            action_bar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    saveList();
                }
            });
        }

        container = (LinearLayout) findViewById(R.id.list_container);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        searchBar = (LinearLayout) findViewById(R.id.search_bar);

        prefs = new Prefs(this);

        clear = (ImageButton) findViewById(R.id.clear);

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text goes through the TextWatcher below, which hides the keyboard
                // and runs the filter again.
                search.setText("");
            }
        });

        search = (EditText) findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable etext) {
                // An empty box also drops the keyboard and focus, because the user has just
                // cleared the search.
                clear.setVisibility(etext.length() > 0 ? View.VISIBLE : View.GONE);
                if (etext.length() < 1) {
                    hideKeyboard();
                    search.clearFocus();
                }
                filterList();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        Spinner spinner = (Spinner) findViewById(R.id.spinner_filter);
        // Set before the listener is attached. A callback that arrives while the first load runs
        // is dropped by the syncJob check, so it does not overwrite the saved filter.
        spinner.setSelection(prefs.itemFilter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int pos, long id) {
                // Selections made while the list is loading are ignored and are not saved.
                if (syncJob) {
                    return;
                }
                prefs.itemFilter = pos;
                prefs.save();
                filterList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ImageButton refresh = (ImageButton) findViewById(R.id.refresh);

        refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        refresh();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // If no view has focus, getCurrentFocus returns null. The exception that follows is
            // swallowed, so nothing happens.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void refresh() {
        progressBar.setVisibility(View.VISIBLE);
        searchBar.setVisibility(View.GONE);
        // Both the ListItem list and the views are emptied before the task refills them, so rows
        // are never doubled.
        list.clear();
        container.removeAllViewsInLayout();
        // Creating the task is enough to start it, because its constructor sets syncJob and calls
        // execute.
        new LoadListTask();
    }

    private class LoadListTask extends AsyncTask<Void, Void, LinearLayout> {
        /**
         * syncJob is set here, on the calling thread, so filterList and saveList already see the
         * load as running before doInBackground starts.
         */
        public LoadListTask() {
            syncJob = true;
            execute();
        }

        @Override
        protected LinearLayout doInBackground(Void... args) {
            final PackageManager pm = context.getPackageManager();

            LayoutInflater minflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout vlist = (LinearLayout) minflater.inflate(R.layout.list, null);
            // This local layout hides the field of the same name, so the ListItem list has to be
            // written as AppsListActivity.this.list.
            final LinearLayout list = (LinearLayout) vlist.findViewById(R.id.list);

            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> packages = pm.queryIntentActivities(mainIntent, 0);
            // Sorts apps by their visible label, ignoring case, so "alarm" comes before "Browser".
            // Each comparison loads both labels again.
            Collections.sort(packages, new Comparator<ResolveInfo>() {
                @Override
                public int compare(ResolveInfo info1, ResolveInfo info2) {
                    return (info1.loadLabel(pm).toString().compareToIgnoreCase(info2.loadLabel(pm).toString()));
                }
            });

            for (ResolveInfo res : packages) {
                final String pkg = res.activityInfo.packageName;
                // Apps matched against Prefs.INGORING_APPS by Utils.equals get no row.
                if (Utils.equals(pkg, Prefs.INGORING_APPS)) {
                    continue;
                }

                LinearLayout item = (LinearLayout) minflater.inflate(R.layout.list_item, null);

                final ImageView iv = (ImageView) item.findViewById(R.id.icon);
                final ImageView nicon = (ImageView) item.findViewById(R.id.nicon);
                final Switch swt = (Switch) item.findViewById(R.id.switch_app);

                final String name = res.loadLabel(pm).toString();

                final Drawable icon = res.loadIcon(pm);

                if (icon != null) {
                    iv.setImageDrawable(icon);
                }

                swt.setText(name);

                int bipIcon = AppIcon.getBipIcon(pkg).icon;

                // Style starts at -1, which the settings dialog shows as the first entry of its
                // style spinner.
                final AppInfo app = new AppInfo(pkg, name, bipIcon, -1, Prefs.isOnGoing(pkg), Prefs.isNoBigText(pkg));

                swt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The icon view shows the app's chosen icon only while the switch is on.
                        nicon.setImageResource(BipIcon.get(app.icon).res);
                        nicon.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        if (isChecked) {
                            // Adds the app only if its package is not there yet. The early return
                            // on a duplicate also skips prefs.save.
                            for (int i = 0; i < prefs.apps.size(); i++) {
                                AppInfo ai = prefs.apps.get(i);
                                if (ai.pkg.equals(app.pkg)) {
                                    return;
                                }
                            }
                            prefs.apps.add(app);

                        } else {
                            for (int i = 0; i < prefs.apps.size(); i++) {
                                AppInfo ai = prefs.apps.get(i);
                                if (ai.pkg.equals(app.pkg)) {
                                    // The i-- steps back after a removal so the entry that moves
                                    // into slot i is checked too. Every entry with this package is
                                    // removed, not just the first.
                                    prefs.apps.remove(i--);
                                }
                            }
                        }
                        prefs.save();
                    }
                });

                LinearLayout setAppConf = (LinearLayout) item.findViewById(R.id.app_settings);
                setAppConf.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The settings dialog opens only for apps whose switch is on.
                        if (swt.isChecked()) {
                            setAppConf(app, icon, nicon);
                        }
                    }
                });

                try {
                    list.addView(item);
                    // If addView throws, the row is also left out of the ListItem list, so
                    // filtering and saving never see it.
                    AppsListActivity.this.list.add(new ListItem(app, swt, item, iv, nicon));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return vlist;
        }

        @Override
        protected void onPostExecute(LinearLayout vlist) {
            super.onPostExecute(vlist);

            container.addView(vlist);
            // Must be cleared before filterList, which returns at once while syncJob is true.
            syncJob = false;

            filterList();

            progressBar.setVisibility(View.GONE);
            searchBar.setVisibility(View.VISIBLE);
        }
    }

    private void filterList() {
        if (syncJob) {
            return;
        }
        String searchText = search.getText().toString();

        for (final ListItem item : list) {

            // Filter 1 hides every row, and the loop below shows only the saved apps again. Filter
            // 0 shows all rows. Any other value leaves each row as it was.
            if (prefs.itemFilter == 1) {
                item.setVisible(false);
            } else if (prefs.itemFilter == 0) {
                item.setVisible(true);
            }

            for (AppInfo p : prefs.apps) {
                if (item.getAppInfo().pkg.equals(p.pkg)) {
                    // A saved app also gets its switch and settings from its Prefs entry. The
                    // break stops at the first entry with a matching package.
                    item.setChecked(true, p.icon, p.style, p.onGoing, p.noBigText);
                    item.setVisible(true);
                    break;
                }
            }

            if (!searchText.isEmpty()) {
                // A search overrides the filter in both directions. For the text "ma", "Maps" is
                // shown and a saved "Clock" is hidden.
                item.setVisible(item.getAppInfo().name.toLowerCase().contains(searchText.toLowerCase()));
            }
        }

    }

    private void setAppConf(final AppInfo app, final Drawable icon, final ImageView img) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final LinearLayout linear = (LinearLayout) inflater.inflate(R.layout.app_settings, null);

        final ArrayList<SpinnerItem> spinnerArray = new ArrayList<>();

        BipIcon[] srcs = BipIcon.values();
        BipIcon value;
        int index = 0;
        for (int i = 0; i < srcs.length; i++) {
            value = srcs[i];
            spinnerArray.add(new SpinnerItem(value.name().replace("_", " "), value.res));
            // Preselects the icon matching app.icon. If several match, the last one wins; if none
            // match, the first entry (index 0) is used.
            if (value.icon == app.icon) {
                index = i;
            }
        }

        SpinnerAdapter adapter = new SpinnerAdapter(this,
                R.layout.spinner_row, spinnerArray
        );

        final Spinner spinner = (Spinner) linear.findViewById(R.id.spinner);
        spinner.setAdapter(adapter);
        spinner.setSelection(index);

        final Spinner spinner2 = (Spinner) linear.findViewById(R.id.spinner2);
        // The style spinner is offset by one from app.style, so style -1 is position 0 and style 1
        // is position 2.
        spinner2.setSelection(app.style + 1);

        final CheckBox ch_ongoing = (CheckBox) linear.findViewById(R.id.check_ongoing);
        ch_ongoing.setChecked(app.onGoing);

        TextView label2 = (TextView) linear.findViewById(R.id.label2);
        // Tapping the label text toggles the ongoing checkbox next to it.
        label2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean b = ch_ongoing.isChecked();
                ch_ongoing.setChecked(!b);
            }
        });

        final CheckBox ch_bigtext = (CheckBox) linear.findViewById(R.id.check_bigtext);
        ch_bigtext.setChecked(app.noBigText);
        LinearLayout ll_bt = (LinearLayout) linear.findViewById(R.id.bigtext_laoyut);
        // The big-text checkbox is shown only on Android 5.0 (Lollipop) and later. Below that it
        // stays hidden, but its saved value is still read back on OK.
        ch_bigtext.setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? View.GONE : View.VISIBLE);

        TextView laber = (TextView) linear.findViewById(R.id.label);
        // Tapping this label toggles the big-text checkbox in the same way.
        laber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean b = ch_bigtext.isChecked();
                ch_bigtext.setChecked(!b);
            }
        });

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(app.name);
        alertDialog.setIcon(icon);

        alertDialog.setView(linear);

        // On pressing OK button
        alertDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Spinner text is the enum name with "_" turned into " ", so replacing spaces back
                // gives the name BipIcon.get looks up. For example, "X_Y" is shown as "X Y" and
                // turns back into "X_Y".
                String text = spinnerArray.get(spinner.getSelectedItemPosition()).text;
                // Changes the same AppInfo object the row's ListItem holds. Nothing is written to
                // Prefs here; that happens in saveList.
                app.icon = BipIcon.get(text.replace(" ", "_")).icon;
                // Undoes the offset from the preselection: position 0 is stored as style -1.
                app.style = spinner2.getSelectedItemPosition() - 1;
                app.onGoing = ch_ongoing.isChecked();
                app.noBigText = ch_bigtext.isChecked();
                img.setImageResource(BipIcon.get(text.replace(" ", "_")).res);
                dialog.cancel();

            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // Any exception from a row's clear stops the loop and is ignored, so the list and
            // views are still emptied below.
            for (ListItem item : list) {
                item.clear();
            }
        } catch (Exception ignore) {

        }
        list.clear();
        container.removeAllViewsInLayout();
        super.onDestroy();
    }

    private void saveList() {

        // Does not save while loading or when no rows exist. In those cases the screen just closes
        // and Prefs.apps is kept as it was.
        if (!syncJob && list.size() > 0) {
            // Prefs.apps is rebuilt from scratch. Only apps whose switch is on are kept, with the
            // settings held in each row's AppInfo.
            prefs.apps.clear();

            for (ListItem item : list) {
                if (item.getStateSwitch()) {
                    prefs.apps.add(item.getAppInfo());
                }
            }
            prefs.save();
            updatePrefs();
        }
        // Runs in every case, so back and the toolbar tap always close the screen, whether or not
        // anything was saved.
        finish();
    }

    @Override
    public int getRootView() {
        // The layout AppActivity inflates for this screen. It must contain every view ID that
        // onCreate looks up.
        return R.layout.activity_list_apps;
    }

}
