// Stand-in for the ad service's AdView (Google Mobile Ads): a plain placeholder view that loads
// no ad and reaches no server.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setAdUnitId(String adUnitId) {
        setContentDescription(adUnitId);
    }

    public void setAdSize(AdSize adSize) {
        setMinHeight((int) (Math.max(adSize.getHeight(), 50) * getResources().getDisplayMetrics().density));
    }

    /**
     * Shows the placeholder banner in the ad's slot.
     */
    public void loadAd(AdRequest request) {
        setText("Ad");
    }

    /** Nothing runs between loads, so there is nothing to resume or pause. */
    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        setText("");
    }
}
