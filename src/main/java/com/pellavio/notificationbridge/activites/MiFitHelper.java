/*
 * Each resume flips a static flag that every instance shares. When the flag is set, resume clears
 * it, applies the language and closes. Otherwise it stores whether opening another app succeeded.
 */
package com.pellavio.notificationbridge.activites;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class MiFitHelper extends Activity {

	private static boolean started = true;

	public static boolean isStarted() {
		return started;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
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
