/*
 * Keeps an app's AppInfo together with the views of its row in the apps list. Through it the list
 * can hide or show the row, copy saved settings into the AppInfo and read the switch. setChecked
 * writes every setting before it touches the switch. clear removes the listeners from the switch
 * and the settings button and drops both images.
 */
package com.pellavio.notificationbridge.model.gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.pellavio.notificationbridge.model.icons.AppInfo;

/**
 * One row of the apps list: the app's settings and the views that show them.
 */
public class ListItem {
    private final AppInfo appInfo;
    private final Switch stateSwitch;
    private final LinearLayout row;
    private final ImageView icon;
    private final ImageView sabIcon;
    private final ImageView settingButton;

    public ListItem(AppInfo appInfo, Switch stateSwitch, LinearLayout row, ImageView icon, ImageView sabIcon, ImageView settingButton) {
        this.appInfo = appInfo;
        this.stateSwitch = stateSwitch;
        this.row = row;
        this.icon = icon;
        this.sabIcon = sabIcon;
        this.settingButton = settingButton;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public void setVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden row takes no space in the list.
        row.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Copies the saved settings into the row's AppInfo, then sets the switch.
     */
    public void setChecked(boolean checked, int icon, int style, boolean onGoing, boolean noBigText, boolean groupEnabled, int dispApp) {
        appInfo.icon = icon;
        appInfo.style = style;
        appInfo.onGoing = onGoing;
        appInfo.noBigText = noBigText;
        appInfo.groupEnabled = groupEnabled;
        appInfo.dispApp = dispApp;
        // The switch is set last, so a checked-change listener on it already sees the new settings
        // in AppInfo.
        stateSwitch.setChecked(checked);
    }

    /**
     * Reads the switch's current state; no separate flag is stored.
     */
    public boolean getStateSwitch() {
        return stateSwitch.isChecked();
    }

    /**
     * Lets go of the listeners and drawables.
     */
    public void clear() {
        stateSwitch.setOnCheckedChangeListener(null);
        settingButton.setOnClickListener(null);
        icon.setImageDrawable(null);
        sabIcon.setImageDrawable(null);
    }
}
