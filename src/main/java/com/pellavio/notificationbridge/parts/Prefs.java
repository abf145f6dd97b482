/*
 * Holds the app's settings in memory and stores them in a SharedPreferences file under the keys
 * declared in PrefsInterface. load fills the public fields from storage, falling back to defaults
 * and string resources. Callers then change the fields directly and call save, which writes all of
 * them through one shared editor and commits. The per-app list is stored as a JSON array. When an
 * entry lacks a flag, the flag comes from the built-in package lists, which the static lookups
 * search without regard to case. A stored format version of 0 makes load remap each app's icon.
 */
package com.pellavio.notificationbridge.parts;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellavio.notificationbridge.R;
import com.pellavio.notificationbridge.ble.DeviceType;
import com.pellavio.notificationbridge.model.dnd.DNDTime;
import com.pellavio.notificationbridge.model.icons.AppIcon;
import com.pellavio.notificationbridge.model.icons.AppInfo;
import com.pellavio.notificationbridge.model.icons.BipIcon;
import com.pellavio.notificationbridge.model.notifications.DispApp;
import com.pellavio.notificationbridge.model.notifications.RtlSupport;
import com.pellavio.notificationbridge.model.notifications.Style;
import com.pellavio.notificationbridge.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Prefs implements PrefsInterface {
    public static final boolean DEBUG = false;
    public static final boolean TESTING_ADS = false;
    /**
     * Written on every save. A stored value of 0 makes load treat app entries as the older format.
     */
    private static final int VER = 2;

    private static final String SMILES_MODE = "smiles_mode";

    private static final int AD_OPEN_COUNT = -1;

    public static final int TITLE_MAX = 30;
    public static final int MESSAGE_MAX = 240;


    /**
     * Default for an app's group flag when its stored entry has no such key.
     */
    private static final String[] GROUP_APPS = {"org.thoughtcrime.securesms"};
    public static final String[] LOCAL_WORKAROUND_APPS = {"com.microsoft.office.outlook", "com.tencent.mm"};

    /**
     * Default for an app's ongoing flag when its stored entry has no such key.
     */
    private static final String[] ONGOING_APPS = {"com.ifttt.ifttt"};
    /**
     * Default for an app's no-big-text flag when its stored entry has no such key.
     */
    private static final String[] NO_BIGTEXT_APPS = {"org.telegram.messenger",
            "org.thunderdog.challegram",
            "com.google.android.talk",
            "com.google.android.apps.fireball",
            "com.google.android.apps.tachyon",
            "com.viber.voip",
            "com.skype.raider",
            "com.whatsapp",
            "com.facebook.mlite",
            "com.facebook.orca",
            "com.tencent.mm",
            "com.snapchat.android"
    };
    /**
     * Entries with these packages are dropped from the app list on load.
     */
    public static final String[] INGORING_APPS = {
            "com.pellavio.notificationbridge",
            "com.android.systemui",
            "com.android.dialer"
    };

    /**
     * getDispApp returns ON for these packages.
     */
    public static final String[] DISP_ON_APPS = {
            "com.google.android.apps.walletnfcrel"
    };

    public static final String[] DISP_OFF_APPS = new String[0];
    public static final String[] DISP_DND_APPS = new String[0];

    /**
     * Allowed values for smilesMode; TEXT_ASCII is the default in both the field and load.
     */
    public interface SmilesMode {
        int DEFAULT = 0;
        int TEXT = 1;
        int TEXT_ASCII = 2;
        int REMOVE = 3;
        int CUSTOM_FONTS = 4;
    }

    private SharedPreferences sp;
    /**
     * One editor is kept for the object's life. The set calls and clear only stage changes until
     * commit runs inside save.
     */
    private SharedPreferences.Editor spe;
    /**
     * Private, changed only through saveDonateState, and read through isAdsDisabled.
     */
    private boolean isDonated = false;

    public boolean textCut = false;
    public boolean serviceEnable = true;
    public boolean notScreenOn = true;
    public int style = 0;
    public String msgTitle;
    public String msgText;
    public int msgIcon;
    public int itemFilter = 0;
    public List<AppInfo> apps = new ArrayList<AppInfo>();
    public String macAddr = "00:00:00:00:00:00";
    public boolean firstRun = true;
    public boolean notification = false;

    public DNDTime dndTime;

    public int deviceId = 0;

    private int adCount = 0;

    public ArrayList<String> ignoredList = new ArrayList<String>();
    public ArrayList<String> ignoredTitList = new ArrayList<String>();
    public ArrayList<String> replaceCharsList = new ArrayList<String>();

    public boolean pp = false;
    public boolean npa = true;
    /**
     * Format version read from storage, not the one this code writes.
     */
    private int ver = 0;
    public RtlSupport rtlSupport;

    public boolean stringReplacer = false;
    public String emojiString = "Emoji";
    public int smilesMode = SmilesMode.TEXT_ASCII;

    public Prefs(Context context) {
        // MODE_MULTI_PROCESS reloads the file when another process has written it. Loading runs
        // right away, so every field is filled after construction.
        sp = context.getSharedPreferences(PREFS_STRING, Context.MODE_MULTI_PROCESS);
        spe = sp.edit();
        load(context);
    }

    public void load(Context context) {
        serviceEnable = get(SERVICE_ENABLE, true);
        notScreenOn = get(ON_SCREEN_ON, true);
        macAddr = get(MACADDR, MAC);
        stringReplacer = get(STRING_REPLACER, BOOL);
        // The default style uses deviceId as it stands before DEVICE_ID is read below, which is 0
        // on first construction.
        style = get(STYLE, DeviceType.getDefaultStyle(deviceId));
        itemFilter = get(FILTER, 0);
        notification = get(NOTIFICATION, false);
        firstRun = get(FIRST_RUN, true);
        isDonated = get(DONATED, false);
        deviceId = get(DEVICE_ID, 0);
        textCut = get(TEXT_CUT, false);
        smilesMode = get(SMILES_MODE, SmilesMode.TEXT_ASCII);
        pp = get(PP, false);
        npa = get(NPA, true);
        rtlSupport = new RtlSupport(
                get(RTL_SUPPORT, false),
                get(RTL_CONTEXTUAL_SUPPORT, false),
                get(RTL_LINE_MAX_SIZE, RtlSupport.MAX_LINE_SIZE_DEF)
        );

        msgTitle = get(MSG_TITLE, context.getString(R.string.test_sender));
        msgText = get(MSG_TEXT, context.getString(R.string.test_message));
        msgIcon = get(MSG_ICON, BipIcon.APP.icon);


        // Do-not-disturb defaults to off, from 22:00 to 8:00.
        dndTime = new DNDTime(get(DND_ENABLE, false), get(DND_FROM, "22:00"), get(DND_TO, "8:00"));

        adCount = get(AD_COUNT, 0);
        ver = get("ver", 0);

        {
            // If the stored text is not valid JSON, the stack trace is printed and the app list
            // stays empty.
            String appsString = get(APPS, "");
            apps.clear();
            if (!appsString.isEmpty()) {
                JSONArray j = null;
                try {
                    j = new JSONArray(appsString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (j != null && j.length() > 0) {
                    for (int i = 0; i < j.length(); i++) {
                        JSONObject c = null;
                        AppInfo app = null;
                        // A missing or mistyped pkg or name throws JSONException, and that entry
                        // alone is skipped.
                        try {
                            c = j.getJSONObject(i);
                            String pkg = c.getString(JSON_PKG);
                            String name = c.getString(JSON_NANE);
                            int icon;
                            if (c.has(JSON_ICON)) {
                                icon = c.getInt(JSON_ICON);
                            } else {
                                icon = BipIcon.APP.icon;
                            }
                            // A missing key falls back: style to Style.DEFAULT, the flags to the
                            // built-in package lists, and dispApp to DispApp.DEF.
                            int appStyle;
                            if (c.has(JSON_STYLE)) {
                                appStyle = c.getInt(JSON_STYLE);
                            } else {
                                appStyle = Style.DEFAULT;
                            }
                            boolean onGoing;
                            if (c.has(JSON_ONGOING)) {
                                onGoing = c.getBoolean(JSON_ONGOING);
                            } else {
                                onGoing = Prefs.isOnGoing(pkg);
                            }
                            boolean noBigText;
                            if (c.has(JSON_NOBIGTEXT))
                                noBigText = c.getBoolean(JSON_NOBIGTEXT);
                            else
                                noBigText = Prefs.isNoBigText(pkg);

                            boolean groupEnabled;
                            if (c.has(JSON_GROUP))
                                groupEnabled = c.getBoolean(JSON_GROUP);
                            else
                                groupEnabled = Prefs.isGroupEnabled(pkg);

                            int dispApp = DispApp.DEF;
                            if (c.has(JSON_DISPAPP))
                                dispApp = c.getInt(JSON_DISPAPP);

                            // Stored data from format version 0 gets its icon replaced with the
                            // one AppIcon maps to the package. If that lookup throws
                            // NullPointerException, the generic app icon is used.
                            if (ver == 0) { // compatibility
                                try {
                                    icon = AppIcon.getBipIcon(pkg).icon;
                                } catch (NullPointerException e) {
                                    icon = BipIcon.APP.icon;
                                }
                            }

                            app = new AppInfo(pkg, name, icon,
                                    appStyle,
                                    onGoing,
                                    noBigText,
                                    groupEnabled,
                                    dispApp);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (app == null) continue;

                        // Packages matched against INGORING_APPS by Utils.equals are not added.
                        if (!Utils.equals(app.pkg, Prefs.INGORING_APPS)) apps.add(app);
                    }
                }
            }
        }
        // Each list comes from its stored newline-separated text, or from a string resource
        // template when nothing is stored. Blank lines are dropped.
        setListString(get(REPLACE_CHARS_LIST, context.getString(R.string.replace_char_templ)), replaceCharsList);
        setListString(get(IGNORING_LIST, context.getString(R.string.ignored_template)), ignoredList);
        setListString(get(IGNORING_T_LIST, context.getString(R.string.ignoredtit_template)), ignoredTitList);

        // Always taken from resources and never saved.
        emojiString = context.getString(R.string.emoji);
    }


    /**
     * Writes every field to the shared editor and then commits once. The app entries are written
     * as a JSON array with all flags present, so a later load does not need the fallback defaults.
     * DND times are stored through toString so load can read them back as strings.
     */
    public void save() {
        set(SERVICE_ENABLE, serviceEnable);
        set(ON_SCREEN_ON, notScreenOn);
        set(MACADDR, macAddr);
        set(DEVICE_ID, deviceId);
        set(STYLE, style);
        set(FILTER, itemFilter);
        set(FIRST_RUN, firstRun);
        set(NOTIFICATION, notification);
        set(DONATED, isDonated);
        set(SMILES_MODE, smilesMode);
        set(MSG_TITLE, msgTitle);
        set(MSG_TEXT, msgText);
        set(MSG_ICON, msgIcon);
        set(RTL_SUPPORT, rtlSupport.enable);
        set(RTL_CONTEXTUAL_SUPPORT, rtlSupport.contextualSupport);
        set(RTL_LINE_MAX_SIZE, rtlSupport.maxLineSize);
        set(TEXT_CUT, textCut);
        set(STRING_REPLACER, stringReplacer);

        set(DND_ENABLE, dndTime.isEnable());
        set(DND_FROM, dndTime.getTimeFrom().toString());
        set(DND_TO, dndTime.getTimeTo().toString());


        set(AD_COUNT, adCount);

        // If one entry fails to serialise, its stack trace is printed and that entry is left out;
        // the rest are still saved.
        JSONArray json = new JSONArray();
        for (AppInfo a : apps) {
            JSONObject app = new JSONObject();
            try {
                app.put(JSON_PKG, a.pkg);
                app.put(JSON_NANE, a.name);
                app.put(JSON_ICON, a.icon);
                app.put(JSON_STYLE, a.style);
                app.put(JSON_ONGOING, a.onGoing);
                app.put(JSON_NOBIGTEXT, a.noBigText);
                app.put(JSON_GROUP, a.groupEnabled);
                app.put(JSON_DISPAPP, a.dispApp);
                json.put(app);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        set(APPS, json.toString());
        set(REPLACE_CHARS_LIST, getListString(replaceCharsList));
        set(IGNORING_LIST, getListString(ignoredList));
        set(IGNORING_T_LIST, getListString(ignoredTitList));
        set(PP, pp);
        set(NPA, npa);
        set("ver", VER);

        // commit writes synchronously on the calling thread.
        commit();
    }

    /**
     * Case-insensitive lookup. Returns ON for DISP_ON_APPS, OFF for DISP_OFF_APPS, DND for
     * DISP_DND_APPS and DEF otherwise, checked in that order. With the last two lists empty, only
     * ON or DEF can come back.
     */
    public static int getDispApp(String appPkg) {
        for (String s : Prefs.DISP_ON_APPS) {
            if (s.toLowerCase().equals(appPkg.toLowerCase()))
                return DispApp.ON;
        }
        for (String s : Prefs.DISP_OFF_APPS) {
            if (s.toLowerCase().equals(appPkg.toLowerCase()))
                return DispApp.OFF;
        }

        for (String s : Prefs.DISP_DND_APPS) {
            if (s.toLowerCase().equals(appPkg.toLowerCase()))
                return DispApp.DND;
        }
        return DispApp.DEF;
    }

    /**
     * Exact package match without regard to case; true only for ONGOING_APPS.
     */
    public static boolean isOnGoing(String appPkg) {
        for (String s : ONGOING_APPS) {
            if (s.toLowerCase().equals(appPkg.toLowerCase()))
                return true;
        }
        return false;
    }

    /**
     * Exact package match without regard to case; true only for NO_BIGTEXT_APPS.
     */
    public static boolean isNoBigText(String appPkg) {
        for (String s : NO_BIGTEXT_APPS) {
            if (s.toLowerCase().equals(appPkg.toLowerCase()))
                return true;
        }
        return false;
    }

    /**
     * Exact package match without regard to case; true only for GROUP_APPS.
     */
    public static boolean isGroupEnabled(String appPkg) {
        for (String s : GROUP_APPS) {
            if (s.toLowerCase().equals(appPkg.toLowerCase()))
                return true;
        }
        return false;
    }


    /**
     * Replaces the list's contents with the trimmed, non-empty lines of the text, keeping
     * duplicates. For example, "a\n  b \n\n" gives [a, b].
     */
    public void setListString(String list, ArrayList<String> array) {
        array.clear();
        String[] arr = list.split(LIST_DELIMETER);
        for (int i = 0; i < arr.length; i++) {
            String s = arr[i].trim();
            if (!s.isEmpty()) array.add(s);
        }
    }

    public void setListWithFixString(String list, ArrayList<String> array) {
        array.clear();
        String[] arr = list.split(LIST_DELIMETER);
        for (int i = 0; i < arr.length; i++) {
            String s = arr[i].replace("  ", " \u2007").trim();
            if (!s.isEmpty() && s.split(" ").length == 2) array.add(s);
        }
    }

    /**
     * Each item is followed by the delimiter, the last one included, so [a, b] gives "a\nb\n".
     * setListString skips the empty tail when reading it back.
     */
    public String getListString(ArrayList<String> array) {
        StringBuilder sb = new StringBuilder();
        for (String s : array) {
            sb.append(s).append(LIST_DELIMETER);
        }
        return sb.toString();
    }

    /**
     * Only staged in the shared editor. Storage is cleared at the next commit inside save, which
     * also writes back every current field.
     */
    public void clear() {
        spe.clear();
    }


    private void commit() {
        spe.commit();
    }

    /**
     * These setters only stage values in the editor; nothing reaches storage until commit.
     */
    private void set(String name, int s) {
        spe.putInt(name, s);
    }

    private void set(String name, String s) {
        spe.putString(name, s);
    }

    private void set(String name, boolean s) {
        spe.putBoolean(name, s);
    }

    private boolean check(String prefName) {
        return sp.contains(prefName);
    }

    private String get(String name, String val) {
        return sp.getString(name, val);
    }

    private int get(String name, int val) {
        return sp.getInt(name, val);
    }

    private boolean get(String name, boolean val) {
        return sp.getBoolean(name, val);
    }

    /**
     * These getters fall back to the PrefsInterface defaults STRING (null), INT (0) and BOOL
     * (false).
     */
    private String getString(String name) {
        return get(name, STRING);
    }

    private int getInt(String name) {
        return get(name, INT);
    }

    private boolean getBool(String name) {
        return get(name, BOOL);
    }

    /**
     * TESTING_ADS is false, so in practice this follows the donation flag alone.
     */
    public boolean isAdsDisabled() {
        return isDonated || Prefs.TESTING_ADS;
    }

    /**
     * Persists through a full save, so every other field is written as well.
     */
    public void saveDonateState(boolean donated) {
        isDonated = donated;
        save();
    }
}
