/*
 * Starts MainActivity under Robolectric and checks its first screen: the action bar title, the
 * chosen-apps heading with a count of zero when no apps are stored, and that the service switch is
 * present.
 */
package com.pellavio.notificationbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import com.pellavio.notificationbridge.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithViewsBoundAndTitleSet() {
        // setup() runs the activity through create, start and resume, so the views are laid out
        // before they are looked up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Notification Bridge", activity.getSupportActionBar().getTitle());
        TextView apps = activity.findViewById(R.id.select_apps_title);
        assertEquals("Chosen apps (0)", apps.getText().toString());
        assertNotNull(activity.findViewById(R.id.switch_service));
    }
}
