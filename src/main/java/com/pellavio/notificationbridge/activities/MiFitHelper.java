/*
 * Alternates on each resume. When started is false, it opens another app through
 * WatchFaceHelper.openApp and keeps the result. When started is true, it clears the flag, applies
 * the language and finishes.
 */
package com.pellavio.notificationbridge.activities;

import android.app.Activity;
import android.os.Bundle;

public class MiFitHelper extends Activity {

    private static boolean started = true;
    public static boolean isStarted(){
        return started;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!started) {
            started = WatchFaceHelper.openApp(this, "com.xiaomi.hm.health");
        } else {
            started = false;
            AppActivity.setLang(this);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
