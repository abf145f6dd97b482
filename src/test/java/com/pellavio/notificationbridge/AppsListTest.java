/*
 * Robolectric tests of the apps list screen and of how ads and the donate button depend on a
 * purchase. setUp grants the Bluetooth connect permission, makes async tasks run at once on the
 * calling thread, and registers four launcher entries with the package manager. One of these
 * entries is this app's own package, which the list leaves out. Each test works the screen through
 * its views, then checks what Prefs reads back and what the main screen shows.
 */
package com.pellavio.notificationbridge;

import static com.pellavio.notificationbridge.ServiceTest.idle;
import static com.pellavio.notificationbridge.SettingsTest.click;
import static com.pellavio.notificationbridge.SettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pellavio.notificationbridge.activities.AppsListActivity;
import com.pellavio.notificationbridge.activities.MainActivity;
import com.pellavio.notificationbridge.billing.util.IabHelper;
import com.pellavio.notificationbridge.billing.util.Purchase;
import com.pellavio.notificationbridge.model.icons.AppInfo;
import com.pellavio.notificationbridge.model.icons.BipIcon;
import com.pellavio.notificationbridge.model.notifications.DispApp;
import com.pellavio.notificationbridge.parts.Prefs;
import com.pellavio.notificationbridge.util.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsListTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Because async tasks run inline, the list is already loaded when setup returns; the
        // screen-turning test replaces this executor so it can hold the loads back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = new ArrayList<>();
        for (String[] app : new String[][]{{"com.example.maps", "Maps"}, {"com.example.chat", "Chat"},
                {"com.example.mail", "Mail"}, {"com.pellavio.notificationbridge", "Notification Bridge"}}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app[0];
            info.activityInfo.name = app[0] + ".Main";
            // nonLocalizedLabel gives each entry a label without needing a resource; the rows show
            // it and are ordered by it.
            info.nonLocalizedLabel = app[1];
            apps.add(info);
        }
        shadowOf(app.getPackageManager()).setResolveInfosForIntent(launcher, apps);
    }

    /**
     * Collects each row's switch in child order; the switch's parent is the row, and visible()
     * checks that parent's visibility.
     */
    private static List<Switch> rows(AppsListActivity activity) {
        LinearLayout list = activity.findViewById(R.id.list);
        List<Switch> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i).findViewById(R.id.switch_app));
        }
        return rows;
    }

    private static String visible(AppsListActivity activity) {
        StringBuilder names = new StringBuilder();
        for (Switch row : rows(activity)) {
            if (((View) row.getParent()).getVisibility() == View.VISIBLE) names.append(row.getText()).append(' ');
        }
        // Switch texts of the visible rows joined by spaces, or an empty string when no row is
        // shown.
        return names.toString().trim();
    }

    @Test
    public void chosenAppsWithTheirSettingsAreSavedOnBack() {
        AppsListActivity activity = Robolectric.buildActivity(AppsListActivity.class).setup().get();
        idle();
        // Rows are ordered by label, so Chat is row 0, and this app's own entry does not appear.
        assertEquals("Chat Mail Maps", visible(activity));

        Switch chat = rows(activity).get(0);
        chat.setChecked(true);
        View settings = ((View) chat.getParent()).findViewById(R.id.icon_settings);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(BipIcon.TELEGRAM.ordinal());
        ((Spinner) dialog.findViewById(R.id.spinner2)).setSelection(3);
        ((Spinner) dialog.findViewById(R.id.spinner3)).setSelection(DispApp.DND);
        // Clicking label2 toggles the ongoing checkbox, as the next line confirms.
        dialog.findViewById(R.id.label2).performClick();
        assertTrue(((CheckBox) dialog.findViewById(R.id.check_ongoing)).isChecked());
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        // Back stores only the checked apps, so Chat alone is saved with the dialog's choices;
        // position 3 of the second spinner is read back as style 2.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        List<AppInfo> saved = new Prefs(app).apps;
        assertEquals(1, saved.size());
        AppInfo info = saved.get(0);
        assertEquals("com.example.chat", info.pkg);
        assertEquals(BipIcon.TELEGRAM.icon, info.icon);
        assertEquals(2, info.style);
        assertEquals(DispApp.DND, info.dispApp);
        assertTrue(info.onGoing);

        // A fresh main screen counts and names the saved apps.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Chosen apps (1)", text(main.getWindow().getDecorView(), R.id.select_apps_title));
        assertEquals("Chat", text(main.getWindow().getDecorView(), R.id.selcted_apps_list));
    }

    @Test
    public void searchFilterAndRefresh() {
        Prefs prefs = new Prefs(app);
        // Mail is saved as chosen before the screen opens, so its row, index 1 after ordering,
        // starts out checked.
        prefs.apps.add(new AppInfo("com.example.mail", "Mail", BipIcon.EMAIL.icon, -1, false, false, false, 0));
        prefs.save();
        AppsListActivity activity = Robolectric.buildActivity(AppsListActivity.class).setup().get();
        idle();
        assertTrue(rows(activity).get(1).isChecked());

        EditText search = activity.findViewById(R.id.search);
        // The search ignores case, so MA matches both Mail and Maps; the clear button shows while
        // there is text.
        search.setText("MA");
        assertEquals("Mail Maps", visible(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clear).getVisibility());
        search.setText("zzz");
        assertEquals("", visible(activity));
        // clear empties the search, and every row shows again.
        activity.findViewById(R.id.clear).performClick();
        assertEquals("Chat Mail Maps", visible(activity));

        ((Spinner) activity.findViewById(R.id.spinner_filter)).setSelection(1);
        // Filter position 1 leaves only the chosen apps visible and is saved in Prefs as
        // itemFilter.
        idle();
        assertEquals("Mail", visible(activity));
        assertEquals(1, new Prefs(app).itemFilter);

        // Refresh reloads the list, which still holds one row per app, three in all, and keeps the
        // filter applied.
        activity.findViewById(R.id.refresh).performClick();
        idle();
        assertEquals(3, rows(activity).size());
        assertEquals("Mail", visible(activity));
    }

    @Test
    public void turningTheScreenWhileLoadingKeepsOneRowPerApp() {
        Prefs prefs = new Prefs(app);
        prefs.apps.add(new AppInfo("com.example.mail", "Mail", BipIcon.EMAIL.icon, -1, false, false, false, 0));
        prefs.save();
        List<Runnable> loads = new ArrayList<>();
        // Loads are queued instead of run, so both the first activity and the recreated one have a
        // load waiting; the two loads then run together after recreate.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<AppsListActivity> controller = Robolectric.buildActivity(AppsListActivity.class).setup();
        controller.recreate();
        loads.forEach(Runnable::run);
        idle();
        controller.get().onBackPressed();
        // Only the one saved app is stored after back, with no copy added by the second load.
        assertEquals(1, new Prefs(app).apps.size());
    }

    @Test
    public void adsShowUntilADonationIsOwned() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adwrp).getVisibility());
        // With no purchase, the ad area is shown and its first child reads Ad.
        assertEquals("Ad", ((TextView) ((ViewGroup) activity.findViewById(R.id.ad)).getChildAt(0)).getText().toString());

        activity.findViewById(R.id.donate).performClick();
        idle();
        // Clicking donate without completing a purchase leaves the button in place.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.donate).getVisibility());

        // Once a donation purchase whose token is the MD5 of a fixed string is recorded, a fresh
        // list screen hides both the ads and the donate button.
        IabHelper.addPurchase(new Purchase("donate", StringUtils.toMd5("AlertBridgeForAmazfitBip")));
        AppsListActivity list = Robolectric.buildActivity(AppsListActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, list.findViewById(R.id.adwrp).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.donate).getVisibility());
    }
}
