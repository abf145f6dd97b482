/*
 * Shows the launcher activities installed on the device as switch rows, except packages in
 * Prefs.INGORING_APPS, and lets the user choose the apps kept in prefs.apps and edit each app's
 * icon, style and flags. onCreate wires the search box, the filter spinner and the refresh button,
 * then calls refresh, which starts LoadListTask. That task builds the rows off the main thread,
 * and onPostExecute attaches them and runs filterList. filterList and saveList do nothing while
 * syncJob is set. Switch changes edit prefs.apps and save at once, and a back press rebuilds
 * prefs.apps from the switches before closing.
 */
package com.pellavio.notificationbridge.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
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

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdSize;
import com.pellavio.notificationbridge.R;
import com.pellavio.notificationbridge.activities.spinner.SpinnerAdapter;
import com.pellavio.notificationbridge.activities.spinner.SpinnerItem;
import com.pellavio.notificationbridge.model.gui.ListItem;
import com.pellavio.notificationbridge.model.icons.AppIcon;
import com.pellavio.notificationbridge.model.icons.AppInfo;
import com.pellavio.notificationbridge.model.icons.BipIcon;
import com.pellavio.notificationbridge.model.notifications.Style;
import com.pellavio.notificationbridge.parts.Prefs;
import com.pellavio.notificationbridge.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class AppsListActivity extends AppActivity {
    /**
     * The background load task and the listeners share this screen's list and Prefs. They belong
     * to the screen, so a load left over from a rotated screen fills only its own list. syncJob is
     * true while that task is building rows.
     */
    private List<ListItem> list;
    private Prefs prefs;
    private boolean syncJob;
    private LinearLayout container;
    private Context context;
    private ProgressBar progressBar;
    private EditText search;
    private ImageButton clear;
    private LinearLayout searchBar;



    @Override
    public void onBackPressed() {
        saveList();
    }

    @Override
    public AdSize getAdSize() {
        return AdSize.SMART_BANNER;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        list = new ArrayList<>();
        // requireNonNull throws here if the theme gives no action bar, so the later unchecked
        // calls can rely on it.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(false);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_activity_list_apps);
        getSupportActionBar().setSubtitle(R.string.subtitle_activity_list_apps);
        container = findViewById(R.id.list_container);
        progressBar = findViewById(R.id.progress_bar);
        searchBar = findViewById(R.id.search_bar);
        prefs = new Prefs(this);
        clear = findViewById(R.id.clear);
        // Emptying the box runs afterTextChanged, which hides this button, drops the keyboard and
        // refilters.
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search.setText("");
            }
        });
        search = findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button and its label are shown only while the box holds text. An
                // emptied box also hides the keyboard and gives up focus.
                clear.setVisibility((s.length() > 0) ? View.VISIBLE : View.GONE);
                findViewById(R.id.clear_text).setVisibility(clear.getVisibility());
                if (s.length() < 1) {
                    hideKeyboard();
                    search.clearFocus();
                }
                filterList();
            }
        });

        Spinner spinner = findViewById(R.id.spinner_filter);
        // The saved filter is restored before the listener is set. refresh at the end of onCreate
        // sets syncJob, so selections that arrive during loading are neither saved nor applied.
        spinner.setSelection(prefs.itemFilter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (syncJob) return;
                prefs.itemFilter = position;
                prefs.save();
                filterList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ImageButton refresh = findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        refresh();
    }

    /**
     * If no view has focus, requireNonNull throws and the exception is only printed, so the
     * keyboard stays as it is.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            Objects.requireNonNull(inputMethodManager).hideSoftInputFromWindow(Objects.requireNonNull(this.getCurrentFocus()).getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Rows and their views are dropped and the progress bar replaces the search bar until
     * onPostExecute swaps them back. LoadListTask starts itself in its constructor.
     */
    private synchronized void refresh() {
        progressBar.setVisibility(ProgressBar.VISIBLE);
        searchBar.setVisibility(LinearLayout.GONE);
        list.clear();
        container.removeAllViewsInLayout();
        new LoadListTask();
    }

    /**
     * Filter 0 shows every row and filter 1 first hides every row, while any other value leaves
     * visibility as it was. Each row whose package is in prefs.apps is then checked with its saved
     * settings and shown. A non-empty search overrides both: a row shows only if its name contains
     * the text, ignoring case. For example, with filter 1 and search "ca", a saved "Camera" stays
     * visible and a saved "Phone" is hidden.
     */
    private synchronized void filterList() {
        if (syncJob) return;
        String s = search.getText().toString();
        for (ListItem l : list) {
            if (prefs.itemFilter == 1) l.setVisible(false);
            else if (prefs.itemFilter == 0) l.setVisible(true);
            // Stops at the first saved entry with the row's package, so a duplicate entry is never
            // applied.
            for (AppInfo app : prefs.apps) {
                if (l.getAppInfo().pkg.equals(app.pkg)) {
                    l.setChecked(true, app.icon, app.style, app.onGoing, app.noBigText, app.groupEnabled, app.dispApp);
                    l.setVisible(true);
                    break;
                }
            }
            if (!s.isEmpty()) {
                l.setVisible(l.getAppInfo().name.toLowerCase().contains(s.toLowerCase()));
            }
        }
    }

    /**
     * Opens a dialog for one app, preset from info. OK writes the chosen icon, style, flags and
     * display choice into info and sets the row's small icon. Nothing is saved to prefs here.
     */
    private synchronized void setAppConf(AppInfo info, Drawable icon, ImageView sabIcon) {
        LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        @SuppressLint("InflateParams") final View content = inflater.inflate(R.layout.app_settings, null);
        int select = 0;
        int cnt = 0;
        final ArrayList<SpinnerItem> spinnerArray = new ArrayList<>();
        // select becomes the position of the enum value whose icon equals info.icon, and stays 0
        // if none matches. Labels replace underscores with spaces, and OK reverses this to find
        // the enum again.
        for (BipIcon bip : BipIcon.values()) {
            spinnerArray.add(new SpinnerItem(bip.name().replace("_", " "), bip.res));
            if (bip.icon == info.icon) select = cnt;
            cnt++;
        }
        SpinnerAdapter adapter = new SpinnerAdapter(this, R.layout.spinner_row, spinnerArray);
        final Spinner iconSpinner = content.findViewById(R.id.spinner);
        iconSpinner.setAdapter(adapter);
        iconSpinner.setSelection(select);
        final Spinner dispAppSpinner = content.findViewById(R.id.spinner3);
        dispAppSpinner.setSelection(info.dispApp);
        final Spinner styleSpinner = content.findViewById(R.id.spinner2);
        // The spinner position is the style plus one, and OK subtracts one. Position 0 maps back
        // to -1.
        styleSpinner.setSelection(info.style + 1);
        final CheckBox onGoingCheck = content.findViewById(R.id.check_ongoing);
        onGoingCheck.setChecked(info.onGoing);
        final CheckBox groupCheck = content.findViewById(R.id.check_group);
        groupCheck.setChecked(info.groupEnabled);
        TextView onGoingLabel = content.findViewById(R.id.label2);
        // Each label toggles its checkbox, so tapping the text acts like tapping the box.
        onGoingLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGoingCheck.setChecked(!onGoingCheck.isChecked());
            }
        });
        TextView groupLabel = content.findViewById(R.id.label3);
        groupLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groupCheck.setChecked(!groupCheck.isChecked());
            }
        });
        final CheckBox noBigTextCheck = content.findViewById(R.id.check_bigtext);
        noBigTextCheck.setChecked(info.noBigText);
        noBigTextCheck.setVisibility(View.VISIBLE);
        TextView noBigTextLabel = content.findViewById(R.id.label);
        noBigTextLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noBigTextCheck.setChecked(!noBigTextCheck.isChecked());
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(info.name);
        builder.setIcon(icon);
        builder.setView(content);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String sel = spinnerArray.get(iconSpinner.getSelectedItemPosition()).text;
                sel = sel.replace(" ", "_");
                info.icon = BipIcon.get(sel).icon;
                info.style = styleSpinner.getSelectedItemPosition() - 1;
                info.onGoing = onGoingCheck.isChecked();
                info.noBigText = noBigTextCheck.isChecked();
                info.groupEnabled = groupCheck.isChecked();
                info.dispApp = dispAppSpinner.getSelectedItemPosition();
                sabIcon.setImageResource(BipIcon.get(sel).res);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), (new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }));
        builder.show();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Each row releases its resources first. An exception stops that loop but is only printed, and
     * the list and views are still cleared.
     */
    @Override
    protected void onDestroy() {
        try {
            for (ListItem l : list) {
                l.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        list.clear();
        container.removeAllViewsInLayout();
        super.onDestroy();
    }

    /**
     * Skipped while loading or when there are no rows, so a back press during a load leaves
     * prefs.apps untouched. Otherwise prefs.apps is replaced by the AppInfo of every row whose
     * switch is on, saved, and updatePrefs is called.
     */
    private synchronized void saveList() {
        if (!syncJob) {
            if (list.size() > 0) {
                prefs.apps.clear();
                for (ListItem item : list) {
                    if (item.getStateSwitch()) {
                        prefs.apps.add(item.getAppInfo());
                    }
                }
                prefs.save();
                updatePrefs();
            }
        }
        finish();
    }

    @Override
    public int getRootView() {
        return R.layout.activity_list_apps;
    }

    /**
     * The constructor sets syncJob before execute, so the guards in filterList, saveList and the
     * spinner apply from the moment the load starts.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadListTask extends AsyncTask<Void, Void, LinearLayout> {
        LoadListTask() {
            syncJob = true;
            execute();
        }

        @Override
        protected void onPostExecute(LinearLayout list) {
            super.onPostExecute(list);
            container.addView(list);
            syncJob = false;
            filterList();
            progressBar.setVisibility(ProgressBar.GONE);
            searchBar.setVisibility(LinearLayout.VISIBLE);
        }

        @Override
        protected LinearLayout doInBackground(Void... params) {
            final PackageManager pm = context.getPackageManager();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") LinearLayout lv = (LinearLayout) Objects.requireNonNull(inflater).inflate(R.layout.list, null);
            LinearLayout llist = lv.findViewById(R.id.list);
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            final List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
            Collections.sort(apps, new Comparator<ResolveInfo>() {
                @Override
                public int compare(ResolveInfo a, ResolveInfo b) {
                    return (a.loadLabel(pm).toString().compareToIgnoreCase(b.loadLabel(pm).toString()));
                }
            });
            for (ResolveInfo app : apps) {
                final String pkg = app.activityInfo.packageName;
                if (!Utils.equals(pkg, Prefs.INGORING_APPS)) {
                    @SuppressLint("InflateParams") LinearLayout litem = (LinearLayout) inflater.inflate(R.layout.list_item, null);
                    ImageView icon = litem.findViewById(R.id.icon);
                    final ImageView sabIcon = litem.findViewById(R.id.nicon);
                    final Switch swtch = litem.findViewById(R.id.switch_app);
                    final ImageView settingButton = litem.findViewById(R.id.icon_settings);
                    final String appName = app.loadLabel(pm).toString();
                    final Drawable image = app.loadIcon(pm);
                    if (image != null) icon.setImageDrawable(image);
                    swtch.setText(appName);
                    // The starting icon comes from AppIcon for this package. filterList later
                    // overwrites it with the saved icon if the package is in prefs.apps.
                    int icn = AppIcon.getBipIcon(pkg).icon;
                    // Style starts at Style.DEFAULT. The other settings are read per package from
                    // Prefs.
                    final AppInfo appInfo = new AppInfo(pkg, appName, icn, Style.DEFAULT, Prefs.isOnGoing(pkg), Prefs.isNoBigText(pkg), Prefs.isGroupEnabled(pkg), Prefs.getDispApp(pkg));
                    // Turning a row on adds appInfo unless an entry with the same package already
                    // exists, and in that case it returns without saving. Turning it off removes
                    // every entry with that package. i-- keeps the index on the element that moved
                    // into the removed slot.
                    swtch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            sabIcon.setImageResource(BipIcon.get(appInfo.icon).res);
                            sabIcon.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                            settingButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                            if (isChecked) {
                                for (int i = 0; i < prefs.apps.size(); i++) {
                                    if (prefs.apps.get(i).pkg.equals(appInfo.pkg)) return;
                                }
                                prefs.apps.add(appInfo);
                            } else {
                                for (int i = 0; i < prefs.apps.size(); i++) {
                                    if (prefs.apps.get(i).pkg.equals(appInfo.pkg)) {
                                        prefs.apps.remove(i--);
                                    }
                                }
                            }
                            prefs.save();
                        }
                    });
                    // On a row whose switch is off, the first tap only turns it on, which reveals
                    // this button. A second tap opens the settings dialog.
                    settingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (swtch.isChecked()) setAppConf(appInfo, image, sabIcon);
                            else swtch.setChecked(true);
                        }
                    });

                    LinearLayout lay = litem.findViewById(R.id.app_settings);
                    lay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (swtch.isChecked()) setAppConf(appInfo, image, sabIcon);
                            else swtch.setChecked(true);
                        }
                    });
                    // If adding the view fails, the error is printed and the row is kept out of
                    // list, so filterList and saveList never see it.
                    try {
                        llist.addView(litem);
                        list.add(new ListItem(appInfo, swtch, litem, icon, sabIcon, settingButton));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
            return lv;
        }
    }

}
