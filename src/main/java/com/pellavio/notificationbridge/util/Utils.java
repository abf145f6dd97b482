/*
 * Gives the rest of the app null-tolerant entry points into StringReplacer, together with small
 * lookup and flag helpers. The three toString overloads turn null into "" and pass everything else
 * to StringReplacer.replace, and getAppName uses them to clean an installed app's label. The
 * remaining methods test strings against arrays of patterns and test or log bits of Notification
 * flag words.
 */
package com.pellavio.notificationbridge.util;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.util.Log;

import com.pellavio.notificationbridge.parts.Prefs;

public final class Utils {

    /**
     * A null source returns "" without reaching the replacement pipeline. Otherwise the text is
     * converted to a plain string, so any styling spans are dropped.
     */
    public static String toString(SpannableString source, Prefs prefs)
    {
        if(source == null) return "";
        return  toString(source.toString(), prefs);
    }
    public static String toString(CharSequence source,Prefs prefs)
    {
        if(source == null) return "";
        return  toString(source.toString(), prefs);
    }

    /**
     * Every overload ends here, so null becomes "" and any other text goes through the full
     * StringReplacer pipeline, including the trim that every emoji mode applies.
     */
    public static String toString(String source, Prefs prefs)
    {
        if(source == null) return "";
        return StringReplacer.replace(source, prefs);
    }




    /**
     * When the package cannot be found, the raw package name is returned without filtering. A
     * label that is found is cleaned with a Prefs instance newly built from the context on each
     * call.
     */
    public static String getAppName(Context context, String packageName) {

        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return  (applicationInfo != null)? Utils.toString(packageManager.getApplicationLabel(applicationInfo), new Prefs(context))
                :  packageName;
    }

    /**
     * Returns true on the first pattern that occurs anywhere in s. An empty array gives false, and
     * an empty pattern string matches any s.
     */
    public static boolean contains(String s, String [] patterns )
    {
        for (String v: patterns) {
            if(s.contains(v))return true;
        }
        return false;
    }

    /**
     * Checks for an exact, case-sensitive match. Because the comparison is called on the pattern,
     * a null s gives false rather than throwing.
     */
    public static boolean equals(String s, String [] patterns )
    {
        for (String v: patterns) {
            if(v.equals(s))return true;
        }
        return false;
    }


    /**
     * Writes one debug log line for each of the eight listed flags that is set, and logs nothing
     * for other bits.
     */
    public static void debugNotificationFlags(String TAG, int flags) {
        if ((flags & Notification.FLAG_AUTO_CANCEL) == Notification.FLAG_AUTO_CANCEL)
            Log.d(TAG, "Flag: FLAG_AUTO_CANCEL");
        if ((flags & Notification.FLAG_FOREGROUND_SERVICE) == Notification.FLAG_FOREGROUND_SERVICE)
            Log.d(TAG, "Flag: FLAG_FOREGROUND_SERVICE");
        if ((flags & Notification.FLAG_GROUP_SUMMARY) == Notification.FLAG_GROUP_SUMMARY)
            Log.d(TAG, "Flag: FLAG_GROUP_SUMMARY");
        if ((flags & Notification.FLAG_INSISTENT) == Notification.FLAG_INSISTENT)
            Log.d(TAG, "Flag: FLAG_INSISTENT");
        if ((flags & Notification.FLAG_LOCAL_ONLY) == Notification.FLAG_LOCAL_ONLY)
            Log.d(TAG, "Flag: FLAG_LOCAL_ONLY");
        if ((flags & Notification.FLAG_NO_CLEAR) == Notification.FLAG_NO_CLEAR)
            Log.d(TAG, "Flag: FLAG_NO_CLEAR");
        if ((flags & Notification.FLAG_ONGOING_EVENT) == Notification.FLAG_ONGOING_EVENT)
            Log.d(TAG, "Flag: FLAG_ONGOING_EVENT");
        if ((flags & Notification.FLAG_ONLY_ALERT_ONCE) == Notification.FLAG_ONLY_ALERT_ONCE)
            Log.d(TAG, "Flag: FLAG_ONLY_ALERT_ONCE");

    }

    /**
     * True only when every bit of flag is set in flags, so a flag value of 0 always gives true.
     */
    public static boolean isFlag(int flags,int flag)
    {
        return (flags & flag) == flag;
    }



}
