/*
 * Ties the banner ad and donate button in an AppActivity's layout to the donation state stored in
 * Prefs. The constructor finds three views, adds an adaptive banner AdView sized to the screen
 * width, and sets visibility from Prefs.isAdsDisabled. An ad is only requested through initAds,
 * which show(true) calls. destroy, pause and resume pass the activity lifecycle on to the AdView.
 * A static helper shows the bundled privacy policy and can record the user's choice in Prefs.
 */
package com.pellavio.notificationbridge.parts;

import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.pellavio.notificationbridge.R;
import com.pellavio.notificationbridge.activities.AppActivity;

public class Ads {

    /**
     * Because this is false, every show(true) call goes on to initAds and requests an ad.
     */
    private static final boolean SHOW_PP_ON_START = false;
    /**
     * Stays null when the ad or donate view is missing, so destroy, pause, resume and initAds then
     * do nothing.
     */
    private AdView adView = null;
    private LinearLayout adLayout;
    private LinearLayout donate;
    private LinearLayout adwrp;


    public Ads(AppActivity activity, Prefs prefs) {

        boolean showAds = !prefs.isAdsDisabled();

        adLayout = activity.findViewById(R.id.ad);
        donate = activity.findViewById(R.id.donate);
        adwrp = activity.findViewById(R.id.adwrp);

        // Setup runs only when both the ad container and the donate button exist in the current
        // layout.
        if (adLayout != null && donate != null) {

            donate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.buy();
                }
            });

            // Building the AdView does not load an ad; loading waits for initAds.
            try {
                adView = new AdView(activity);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(getAdSize(activity));
                adLayout.addView(adView);

                if (showAds) {
                    adwrp.setVisibility(View.VISIBLE);
                    donate.setVisibility(View.VISIBLE);
                    adLayout.setVisibility(View.VISIBLE);
                } else {
                    adwrp.setVisibility(View.GONE);
                    donate.setVisibility(View.GONE);
                    adLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                donate.setVisibility(View.GONE);
                Log.e("ADMOB", e.toString());
            }
        }
    }

    public void destroy(){
        if (adView != null) adView.destroy();
    }

    /**
     * Toggles only the views that were found. Each show(true) call also requests a fresh ad.
     */
    public void show(boolean show) {
        if (donate != null) {
            donate.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (adLayout != null) {
            adLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (adwrp != null) {
            adwrp.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        if (show) {
            if (!SHOW_PP_ON_START) {
                initAds();
            }
        }
    }

    /**
     * With agreenRequire set, returns at once if the policy was already answered (prefs.pp).
     * Otherwise it shows the bundled HTML page in a WebView.
     */
    public static void showPrivatePolicy(Context context, Prefs prefs, boolean agreenRequire) {
        if( prefs.pp && agreenRequire) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A required agreement cannot be dismissed with Back or an outside tap, so one of the two
        // buttons must be pressed.
        builder.setCancelable(!agreenRequire);
        WebView wv = new WebView(context);
        wv.loadUrl("file:///android_asset/privacy_policy.html");
        builder.setView(wv);

        if (agreenRequire) {
            // Both buttons mark the policy as answered and write every preference through save().
            // Agree stores npa true and Not agree stores npa false.
            builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    prefs.pp = true;
                    prefs.npa = true;
                    prefs.save();
                }
            });
            builder.setNegativeButton(R.string.not_agree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    prefs.pp = true;
                    prefs.npa = false;
                    prefs.save();
                }
            });

        } else {
            // For viewing only, the single button just cancels the dialog and Prefs is not
            // touched.
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        builder.show();
    }

    public void resume() {
        if (adView != null) adView.resume();
    }

    public void pause() {
        if (adView != null) adView.pause();
    }

    public void initAds() {
        if (adView != null) {
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Converts the screen width from pixels to dp, since the adaptive banner size takes a width in
     * dp.
     */
    private AdSize getAdSize(AppActivity activity) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The cast truncates. For example, 1080 px at density 2.625 is 411.43, which gives an ad
        // width of 411 dp.
        int adWidth = (int) (widthPixels / density);

        // Return the Current Orientation Anchored Adaptive Banner AdSize given a specific width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }
}
