/*
 * Listens for posted notifications, filters each against the per-app settings in Prefs, and
 * forwards the ones that pass as alerts through a Bluetooth object. onCreate builds Prefs and
 * Bluetooth, then registers three receivers: screen on/off, Bluetooth adapter state, and a command
 * channel. onDestroy undoes all of this. Commands arrive as COMMAND_ACTION broadcasts whose
 * "command" extra picks the action, such as re-reading settings, rebuilding Bluetooth, or sending
 * a manual or test alert. The static usedNotys history lets parseSbn drop duplicates by hash, and
 * removals prune it through clearUsed and clearList. The static screenOn flag, kept current by
 * ScreenReceiver, drives the screen-on filter.
 */
package com.pellavio.notificationbridge.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.Toast;

import com.pellavio.notificationbridge.R;
import com.pellavio.notificationbridge.activities.AppActivity;
import com.pellavio.notificationbridge.ble.Bluetooth;
import com.pellavio.notificationbridge.model.icons.AppInfo;
import com.pellavio.notificationbridge.model.icons.BipIcon;
import com.pellavio.notificationbridge.model.notifications.DispApp;
import com.pellavio.notificationbridge.model.notifications.Noty;
import com.pellavio.notificationbridge.model.notifications.Style;
import com.pellavio.notificationbridge.model.notifications.UsedNoty;
import com.pellavio.notificationbridge.parts.AppNotification;
import com.pellavio.notificationbridge.parts.Prefs;
import com.pellavio.notificationbridge.util.Utils;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class Service extends NotificationListenerService {


    /**
     * Boolean extra in the CHECK_ACTION reply that carries isBound.
     */
    public final static String IS_BOUND = "isBound";
    /**
     * Action of the reply to Command.CHECK; the reply is restricted to this app's own package.
     */
    public static final String CHECK_ACTION = "com.pellavio.notificationbridge.SERVICE_CHECK";
    /**
     * Size cap for usedNotys; clearList trims the oldest entries beyond it.
     */
    private static final int MAX_ITEM_LIST = 50;
    /**
     * History of forwarded notifications, appended by parseSbn and used to drop repeats with the
     * same hash. clearUsed removes entries whose notification is no longer active. It is static,
     * so it outlives a single service instance.
     */
    private static ArrayList<UsedNoty> usedNotys = new ArrayList<>();
    /**
     * Seeded in onCreate from the keyguard state and then updated by ScreenReceiver; isScreenOn
     * combines it with the current lock state.
     */
    private static boolean screenOn = true;
    /**
     * Static handle so unregisterScreenReceiver can find the receiver registered in onCreate.
     */
    private static BroadcastReceiver screenReceiver = null;
    /**
     * Set while Android has this listener connected.
     */
    private boolean isBound = false;
    /**
     * Action the command receiver listens for; the command name goes in the COMMAND extra.
     */
    public static final String COMMAND_ACTION = "com.pellavio.notificationbridge.services.COMMAND";
    public static final String COMMAND = "command";
    private Prefs prefs;
    private Bluetooth bt = null;
    private KeyguardManager keyguardManager = null;
    private AppNotification appNotification = null;
    /**
     * The no-argument Handler uses the Looper of the thread that constructs the service, so
     * btReceiver's delayed runnable runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Check is Service already running
     *
     * @param context - context for service check
     * @return - true if service is run
     */
    public static boolean isServiceRunning(Context context) {
        // Looks up running services by this class's name; it returns false when there is no
        // ActivityManager or the list is null or empty.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> list = activityManager.getRunningServices(Integer.MAX_VALUE);

        if (list != null && list.size() > 0) {
            for (ActivityManager.RunningServiceInfo service : list) {
                if (Service.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Run/start the service is needed
     *
     * @param context - context for start service
     * @throws Exception
     */
    public static void start(Context context) throws Exception {

        // Starts the service only when it is not already listed as running.
        if (!Service.isServiceRunning(context)) {
            Intent intent = new Intent(context, Service.class);
            context.startService(intent);
        }
    }

    @Override
    public void onDestroy() {

        // Tears down in reverse of onCreate: the app notification, then the three receivers, then
        // the Bluetooth object.
        if (appNotification != null) {
            appNotification.destroy();
            appNotification = null;
        }

        unregisterScreenReceiver();
        // These two receivers are registered unconditionally in onCreate, so they are unregistered
        // without a guard. The screen receiver's registration can fail, so its unregistration is
        // wrapped in a try.
        unregisterReceiver(btReceiver);
        unregisterReceiver(commandReceiver);
        bt.close();
        bt = null;
        super.onDestroy();
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("Service", "Created!");

        // On API 31 and above, missing Bluetooth runtime permissions only produce a toast; setup
        // continues anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!EasyPermissions.hasPermissions(this, AppActivity.BLUETOOTH_PERMISSIONS_S)) {
                Toast.makeText(this, getString(R.string.open_app), Toast.LENGTH_LONG).show();
            }
        }

        // Prefs must exist before Bluetooth, which takes it as a constructor argument.
        prefs = new Prefs(this);
        bt = new Bluetooth(this, prefs);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Until the first screen broadcast arrives, a locked keyguard counts as the screen being
        // off; without a KeyguardManager the static default of true stays.
        if (keyguardManager != null) {
            screenOn = !keyguardManager.inKeyguardRestrictedInputMode();
        }
        registerScreenReceiver();

        registerReceiver(btReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // On API 26 and above the command receiver is registered through the flagged overload as
        // not exported; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiCompat.registerReceiver(this, commandReceiver, new IntentFilter(COMMAND_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commandReceiver, new IntentFilter(COMMAND_ACTION));
        }

        // Runs last so that the AppNotification decision uses freshly read settings.
        updatePrefs();
    }

    /**
     * upadte service settings when something changed
     */
    private synchronized void updatePrefs() {

        // Re-reads settings on every call, so parseSbn and clearUsed see changes after a
        // PREFS_UPDATE or BT_UPDATE command.
        prefs = new Prefs(this);
        // The app notification exists only while both notification and serviceEnable are true. It
        // is created lazily and destroyed otherwise, so repeated calls with unchanged settings do
        // nothing.
        if (prefs.notification && prefs.serviceEnable) {
            if (appNotification == null) {
                appNotification = new AppNotification(this);
            }
        } else {
            if (appNotification != null) {
                appNotification.destroy();
                appNotification = null;
            }
        }
    }


    /**
     * Bluetooth Receiver
     */
    private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing state extra yields ERROR, which matches no case and is ignored, as are
                // all states other than ON and TURNING_OFF.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_ON: {
                        // Starts the Bluetooth job 10000 ms after the adapter reports ON. The
                        // runnable checks bt again because onDestroy may have cleared it during
                        // the delay.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (bt != null) {
                                    bt.beginJob();
                                }
                            }
                        }, 10000);
                        break;
                    }

                    // Closes and clears the Bluetooth object while the adapter is still turning
                    // off.
                    case BluetoothAdapter.STATE_TURNING_OFF: {
                        if (bt != null) {
                            bt.close();
                            bt.clear();
                        }
                        break;
                    }
                }
            }
        }
    };

    /**
     * Check Command command list
     */
    public interface Command {

        /**
         * Extra keys read by the SEND command.
         */
        interface Fields {
            String NAME = "name";
            String TITLE = "title";
            String TEXT = "text";
            String ICON = "icon";
            String STYLE = "style";
            String LANG = "lang";
        }

        /**
         * Values of the COMMAND extra that commandReceiver dispatches on; an unknown value falls
         * to the default case and is ignored.
         */
        String CHECK = "check";
        String BT_UPDATE = "update_bt";
        String SEND = "send";
        String TEST = "test";
        String LANG = "lang";
        String PREFS_UPDATE = "update_prefs";
    }

    /**
     * setLang update Language
     */
    private synchronized void setLang() {
        // Sends the language setting over Bluetooth, skipping the call if no Bluetooth object
        // exists.
        if (bt != null) {
            bt.sendLang();
        }
    }

    private synchronized void testAlert() {
        // Delegates a test alert to the current Bluetooth object.
        bt.testAlert();
    }

    /**
     * Command Receiver
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast needs an action, extras and a non-null command string; otherwise it is
            // dropped silently.
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getExtras() == null) {
                return;
            }

            String command = intent.getExtras().getString(COMMAND);
            if (command == null) {
                return;
            }

            Log.d("COMMAMD", command);


            switch (command) {
                case Command.CHECK:
                    // Answers the screens' access check: isBound tells whether the listener is
                    // connected.
                    Intent answer = new Intent(CHECK_ACTION);
                    answer.putExtra(IS_BOUND, isBound);
                    // Limits the reply to this app's own package.
                    answer.setPackage(getPackageName());
                    sendBroadcast(answer);
                    break;
                case Command.BT_UPDATE:
                    // Settings are refreshed first, then the Bluetooth object is rebuilt, which
                    // makes it read its own fresh Prefs.
                    updatePrefs();
                    updateBt();
                    break;
                case Command.PREFS_UPDATE:
                    updatePrefs();
                    break;
                case Command.LANG:
                    setLang();
                    break;
                case Command.TEST:
                    testAlert();
                    break;
                case Command.SEND:
                    // Each text extra goes through Utils.toString with the current prefs. A
                    // missing icon or style extra reads as 0, because Bundle.getInt defaults to 0.
                    String name = Utils.toString(intent.getExtras().getString(Command.Fields.NAME), prefs);
                    String title = Utils.toString(intent.getExtras().getString(Command.Fields.TITLE), prefs);
                    String text = Utils.toString(intent.getExtras().getString(Command.Fields.TEXT), prefs);
                    int icon = intent.getExtras().getInt(Command.Fields.ICON);
                    int style = intent.getExtras().getInt(Command.Fields.STYLE);

                    Noty noty = new Noty(name, title, text, null, BipIcon.get(icon), style, prefs);
                    bt.sendNewAlert(noty);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Restart bluetooth connection for all parameters take effect
     */
    private void updateBt() {
        // Closes the current connection and replaces it with a new Bluetooth object built from
        // freshly read Prefs.
        this.bt.close();
        this.bt = new Bluetooth(this, new Prefs(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Tracks whether the system has connected this listener; Command.CHECK reports this value.
        isBound = true;
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        isBound = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Every posted notification goes through the filters in parseSbn.
        parseSbn(sbn);
    }

    /**
     * Clear Notification list
     */
    private synchronized void clearList() {
        // Trims the oldest entries, since parseSbn appends at the end. For example, with 53
        // entries delta is 3, so index 0 is removed three times, leaving 50.
        int size = usedNotys.size();
        if (size > MAX_ITEM_LIST) {
            int delta = size - MAX_ITEM_LIST;
            for (int i = 0; i < delta; i++) {
                usedNotys.remove(0);
            }
        }
    }
    /**
     * Clear List for removed notifications
     */
    private synchronized void clearUsed()
    {
        StatusBarNotification[] sbns;
        try {
            // If the active notifications cannot be fetched, pruning is skipped and the history
            // stays unchanged.
            sbns = this.getActiveNotifications();
        } catch (Exception e) {
            return;
        }
        if (sbns == null)
            return;

        // With no active notifications at all, every entry is removed.
        {
            // For each active notification from a configured app, builds a UsedNoty from the same
            // extras parseSbn reads. Only the first matching app is used, and only getHash is
            // compared afterwards.
            List<UsedNoty> notyList = new ArrayList<>();
            for (StatusBarNotification sbn : sbns)
            {
                String pkg = sbn.getPackageName();

                for (AppInfo app : prefs.apps)
                {
                    if (!app.pkg.equals(pkg))
                    {
                        continue;
                    }

                    Notification pn = sbn.getNotification();
                    Bundle extras = sbn.getNotification().extras;

                    String ticker = Utils.toString(pn.tickerText, prefs);
                    String title = Utils.toString(extras.getCharSequence(Notification.EXTRA_TITLE), prefs);
                    CharSequence textChars = extras.getCharSequence(Notification.EXTRA_TEXT);

                    String text = Utils.toString(textChars, prefs);
                    String bigText = Utils.toString(extras.getCharSequence(Notification.EXTRA_BIG_TEXT), prefs);
                    String cTitle = "";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        cTitle = Utils.toString(extras.getString(Notification.EXTRA_CONVERSATION_TITLE), prefs);
                        if (cTitle == null) {
                            cTitle = "";
                        }
                    }

                    // Built with an empty app name and style 0; only its hash is used below.
                    Noty notification = new Noty(pkg, "", title, text, bigText, ticker, cTitle, 0, BipIcon.APP.icon, pn.when, prefs);
                    notyList.add(new UsedNoty(notification));
                    break;
                }
            }

            // Uses an explicit iterator so entries can be removed while iterating. Every history
            // entry whose hash matches no active notification is dropped, and its alert is removed
            // over Bluetooth.
            Iterator<UsedNoty> iter = usedNotys.iterator();

            while (iter.hasNext()) {
                UsedNoty item = iter.next();
                String hash = item.getHash();
                boolean find = false;

                for (UsedNoty it : notyList) {
                    if (hash.equals(it.getHash())) {
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    iter.remove();
                    bt.removeAlert(hash);
                }

            }
        }
        Log.d("Used", Integer.toString(usedNotys.size()));

    }

    /**
     * Parse all new notifications
     *
     * @param sbn - Notification
     */
    private synchronized void parseSbn(StatusBarNotification sbn) {

        // Master switch: nothing is forwarded while the service is disabled in settings.
        if (!prefs.serviceEnable) {
            Log.d("ParseCancel", "by service disable");
            return;
        }
        Notification pn = sbn.getNotification();

        // True only when both the ongoing and foreground-service flags are set; it is used only to
        // exempt the notification from the screen-on filter at the end.
        boolean onGoing = Utils.isFlag(pn.flags, Notification.FLAG_ONGOING_EVENT)
                && Utils.isFlag(pn.flags, Notification.FLAG_FOREGROUND_SERVICE);

        String pkg = sbn.getPackageName();
        int icon = BipIcon.APP.icon;
        // Style.DEFAULT means the app has no style of its own, so the global prefs.style is used
        // below.
        int style = Style.DEFAULT;
        boolean appOnGoing = false;
        boolean nobigtext = false;
        boolean groupEnabled = false;
        int dispApp = DispApp.DEF;

        boolean find = false;
        // The first AppInfo whose package matches supplies the icon, style and behaviour flags;
        // packages not listed are dropped just below.
        for (AppInfo app : prefs.apps) {
            if (app.pkg.equals(pkg)) {
                icon = app.icon;
                style = app.style;
                appOnGoing = app.onGoing;
                nobigtext = app.noBigText;
                groupEnabled = app.groupEnabled;
                dispApp = app.dispApp;
                find = true;
                break;
            }
        }

        if (!find) {
            Log.d("ParseCancel", "by not found");
            return;
        }

        if (prefs.dndTime.isDND()) {
            // During DND only apps with dispApp DND are forwarded.
            if (dispApp != DispApp.DND) {
                Log.d("ParseCancel", "by dnd");
                return;
            }
        }

        // Packages that Utils.equals matches against INGORING_APPS are dropped even when they are
        // configured.
        if (Utils.equals(pkg, Prefs.INGORING_APPS)) {
            Log.d("ParseCancel", "by ignored");
            return;
        }

        // Group summaries are dropped unless they are ongoing or the app has grouping enabled. For
        // example, a summary with no ongoing flag from an app with groupEnabled false is dropped.
        if (Utils.isFlag(pn.flags, Notification.FLAG_GROUP_SUMMARY)
                && !Utils.isFlag(pn.flags, Notification.FLAG_ONGOING_EVENT)
                && !groupEnabled) {
            Log.d("ParseCancel", "by FLAG_GROUP_SUMMARY");
            return;
        }


        boolean local = false;
        // Marks packages in LOCAL_WORKAROUND_APPS; they are exempt from the local-only rule below.
        for (String a : Prefs.LOCAL_WORKAROUND_APPS) {
            if (a.equals(pkg)) {
                local = true;
                break;
            }
        }

        // Drops ongoing, local-only or foreground-service notifications unless the app allows
        // ongoing ones, or the package is a workaround app and LOCAL_ONLY is set. For example, a
        // workaround app's notification with LOCAL_ONLY and ONGOING_EVENT passes, while one with
        // only FOREGROUND_SERVICE is dropped unless appOnGoing is true.
        if ((Utils.isFlag(pn.flags, Notification.FLAG_ONGOING_EVENT) ||
                Utils.isFlag(pn.flags, Notification.FLAG_LOCAL_ONLY) ||
                Utils.isFlag(pn.flags, Notification.FLAG_FOREGROUND_SERVICE))
                && !appOnGoing && !(local
                && Utils.isFlag(pn.flags, Notification.FLAG_LOCAL_ONLY))) {
            Log.d("ParseCancel", "by flags ongoing, foreground ana local");
            return;
        }


        if (style == Style.DEFAULT) {
            style = prefs.style;
        }


        String appName = Utils.getAppName(this, pkg);


        if ("com.facebook.orca".equals(pkg)) {
            // For this one package, a notification with this id and app name but no ticker text is
            // dropped.
            if (sbn.getId() == 10012 && "Messenger".equals(appName)) {
                if (pn.tickerText == null) {
                    Log.d("ParseCancel", "by fb weired");
                    return;
                }
            }
        }

        Bundle extras = sbn.getNotification().extras;

        String ticker = Utils.toString(pn.tickerText, prefs);
        String title = Utils.toString(extras.getCharSequence(Notification.EXTRA_TITLE), prefs);
        String text = Utils.toString(extras.getCharSequence(Notification.EXTRA_TEXT), prefs);
        String bigText = null;
        // Apps flagged noBigText keep bigText null, which also rules it out as a text fallback.
        if (!nobigtext) {
            bigText = Utils.toString(extras.getCharSequence(Notification.EXTRA_BIG_TEXT), prefs);
        }

        // Text falls back first to the big text and then to the ticker. For example, empty text,
        // null bigText and ticker "hi" give text "hi". If all three are empty, the notification is
        // dropped.
        if ((text == null || text.isEmpty()) && ((bigText != null) && (!bigText.isEmpty()))) {
            text = bigText;
        }


        if ((text == null || text.isEmpty()) && ((ticker != null) && (!ticker.isEmpty()))) {
            text = ticker;
        }

        if (text == null || text.isEmpty()) {
            Log.d("ParseCancel", "by text empty");
            return;
        }

        String cTitle = "";
        // The conversation title is read only on API 24 and above and is otherwise left as ""; a
        // null value is also turned into "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cTitle = Utils.toString(extras.getString(Notification.EXTRA_CONVERSATION_TITLE), prefs);
            if (cTitle == null) {
                cTitle = "";
            }
        }

        for (String ignore : prefs.ignoredList) {
            // Case-insensitive substring match. Empty entries are skipped because every string
            // contains "", so a blank entry would drop everything.
            if (!ignore.isEmpty() && text.toLowerCase().contains(ignore.toLowerCase())) {
                Log.d("ParseCancel", "by text ignored");
                return;
            }
        }

        for (String ignore : prefs.ignoredTitList) {
            if (!ignore.isEmpty() && title.toLowerCase().contains(ignore.toLowerCase())) {
                Log.d("ParseCancel", "by title ignored");
                return;
            }
        }


        // A notification whose hash is already in the history is dropped as a duplicate. If the
        // list changes during the scan, the notification is dropped as well.
        Noty noty = new Noty(pkg, appName, title, text, bigText, ticker, cTitle, style, icon, pn.when, prefs);
        try {
            for (UsedNoty item : usedNotys) {
                if (item.getHash().equals(noty.getHash())) {
                    Log.d("ParseCancel", "by dublication");
                    return;
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
            Log.d("ParseCancel", "by dublication exception");
            return;
        }
        // The screen-on filter never applies to ongoing notifications. It applies when notScreenOn
        // is set or dispApp is OFF, and dispApp ON exempts the app.
        if (!onGoing && (prefs.notScreenOn || dispApp == DispApp.OFF)) {
            if (isScreenOn() && dispApp != DispApp.ON) {
                Log.d("ParseCancel", "by screen");
                return;
            }
        }
        // Logs the flags and the built Noty before forwarding.
        Utils.debugNotificationFlags("NOTIFICATION_TAG", pn.flags);
        Log.d("NOTIFICATION_TAG", noty.toString());
        // Recorded even when bt is null, so a later identical posting counts as a duplicate.
        usedNotys.add(new UsedNoty(noty));
        if (bt != null) {
            bt.sendNewAlert(noty);
        }
    }

    /**
     * check if Screen is ON
     *
     * @return - screen is ON
     */
    private boolean isScreenOn() {
        // Reports the screen as on only when screenOn is set and the keyguard is not locked.
        // Screen on and locked gives false; screen off gives false either way.
        boolean lock = false;
        if (keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode()) {
            lock = true;
        }
        Log.d("SCREEN", "on: " + Boolean.toString(screenOn) + ", lock: " + Boolean.toString(lock));
        if (screenOn && lock) {
            return false;
        } else {
            return screenOn;
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Only removals without the ongoing, local-only or foreground flags trigger pruning.
        // clearUsed runs first to drop entries whose notification is gone, then clearList caps
        // what remains at MAX_ITEM_LIST.
        if (sbn == null) {
            return;
        }
        Notification pn = sbn.getNotification();
        if ((!Utils.isFlag(pn.flags, Notification.FLAG_ONGOING_EVENT)) &&
                (!Utils.isFlag(pn.flags, Notification.FLAG_LOCAL_ONLY)) &&
                (!Utils.isFlag(pn.flags, Notification.FLAG_FOREGROUND_SERVICE))) {
            clearUsed();
            clearList();
        }
    }

    /**
     * Broadcast Receiver for Screen ON/OFF
     */
    private class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Updates the static screenOn flag; actions other than screen on and off are ignored.
            if (intent.getAction() == null) {
                return;
            }

            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_OFF:
                    screenOn = false;
                    break;
                case Intent.ACTION_SCREEN_ON:
                    screenOn = true;
                    break;
            }
        }
    }

    /**
     * Register Screen Broadcast for ON/OFF Receiver
     */
    private void registerScreenReceiver() {
        // Screen on/off broadcasts are delivered only to receivers registered at runtime. If
        // registration fails, screenOn keeps its value from onCreate.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenReceiver();
        try {
            registerReceiver(screenReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregister Screen Broadcast for ON/OFF Receiver
     */
    private void unregisterScreenReceiver() {
        try {
            // Failures, such as the receiver never having been registered, are only printed.
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start intent is ignored; START_STICKY asks the system to recreate the service if it
        // is killed.
        return START_STICKY;
    }
}
