/*
 * Counts calls in a private preferences file named rate. Once the count reaches START_COUNT, every
 * later call shows a three-button dialog, until a never flag is stored. Each call raises and saves
 * the count before it decides, so the fifth call is the first to show the dialog. Rate now and
 * Never both store the flag. Later puts the count back to zero, so the dialog returns after five
 * more calls.
 */
package com.pellavio.notificationbridge.parts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.pellavio.notificationbridge.R;

/**
 * The rating prompt. Starts are counted in its own preferences; after START_COUNT of them a
 * dialog offers to rate the app, to ask later (the count starts again) or never again.
 */
public class Rate {
    private static final String PREFS = "rate";
    private static final String COUNT = "count";
    private static final String NEVER = "never";
    private static final int START_COUNT = 5;

    public static void RateSetup(final Activity activity) {
        final SharedPreferences sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Once the flag is stored, the count is no longer read or raised.
        if (sp.getBoolean(NEVER, false)) return;
        int count = sp.getInt(COUNT, 0) + 1;
        sp.edit().putInt(COUNT, count).apply();
        // Example: a stored 3 becomes 4 and the call returns; a stored 4 becomes 5 and the dialog
        // is shown.
        if (count < START_COUNT) return;

        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is saved before the store is opened, so the prompt stays away
                        // even if neither store link can be opened.
                        sp.edit().putBoolean(NEVER, true).apply();
                        String pkg = activity.getPackageName();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                        } catch (ActivityNotFoundException e) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                        }
                    }
                })
                .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sp.edit().putInt(COUNT, 0).apply();
                    }
                })
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sp.edit().putBoolean(NEVER, true).apply();
                    }
                })
                .show();
    }
}
