/*
 * An abstract base activity that inflates the layout chosen by a subclass, runs the donation
 * purchase flow and bridges the screen to the background Service through package-scoped
 * broadcasts. onCreate builds Prefs, starts billing setup and creates Ads; a successful setup
 * queries the inventory, stores the donation state and shows or hides ads. Each onResume registers
 * serviceChecker and then sends a CHECK command; the service's reply on CHECK_ACTION either clears
 * the failure count or raises the notification-access dialog. The other public helpers each send
 * one command on COMMAND_ACTION, with a command extra and sometimes alert fields.
 */
package com.pellavio.notificationbridge.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdSize;
import com.pellavio.notificationbridge.R;
import com.pellavio.notificationbridge.billing.util.IabHelper;
import com.pellavio.notificationbridge.billing.util.IabResult;
import com.pellavio.notificationbridge.billing.util.Inventory;
import com.pellavio.notificationbridge.billing.util.Purchase;
import com.pellavio.notificationbridge.ble.DeviceType;
import com.pellavio.notificationbridge.model.notifications.Noty;
import com.pellavio.notificationbridge.parts.Ads;
import com.pellavio.notificationbridge.parts.Prefs;
import com.pellavio.notificationbridge.services.Service;
import com.pellavio.notificationbridge.util.StringUtils;

import java.util.Date;

public abstract class AppActivity extends AppCompatActivity {
    public static final String BASE64_PUBLIC_KEY = "BASE64_PUBLIC_KEY_PLACEHOLDER";
    private static final String TAG = "DONATE";

    /**
     * A one-element array holding the Bluetooth connect runtime permission.
     */
    public static final String[] BLUETOOTH_PERMISSIONS_S = {Manifest.permission.BLUETOOTH_CONNECT};

    /**
     * Subclasses return the layout resource that onCreate inflates and sets as the content view.
     */
    public abstract int getRootView();
    public abstract AdSize getAdSize();
    private View rootView = null;
    /**
     * Stops openAlertAccess from stacking a second access dialog while one is shown; only the
     * dialog's two buttons clear it.
     */
    private boolean dialogOpen = false;
    /**
     * Static, so the count of consecutive unbound replies is shared by every instance of every
     * subclass and survives recreation; a bound reply resets it to 0.
     */
    private static int err = 0;

    public Prefs prefs;

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // Donate
    static final String SKU_DONATE = "donate";
    /**
     * MD5 of a fixed phrase, computed once at class load; it is sent as the developer payload and
     * compared in verifyDeveloperPayload.
     */
    private static final String PAYLOAD = StringUtils.toMd5("AlertBridgeForAmazfitBip");

    /**
     * Starts a purchase only while prefs reports ads as not disabled. The result comes back
     * through onActivityResult, is forwarded to mHelper and reaches mPurchaseFinishedListener.
     */
    public void buy() {
        if (!prefs.isAdsDisabled()) {
            String payload = PAYLOAD;
            mHelper.launchPurchaseFlow(this, SKU_DONATE, RC_REQUEST,
                    mPurchaseFinishedListener, payload);
        }
    }

    private Ads ads;

    /**
     * Setup runs asynchronously. On failure it returns with no inventory query, so the stored
     * donation state and ad visibility stay unchanged. On success it chains straight into the
     * inventory query.
     */
    private void billingInit() {
        String base64EncodedPublicKey = "BASE64_PUBLIC_KEY_PLACEHOLDER";
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    return;
                }
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        private static final String TAG="QueryInventoryFinished";
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            // Returning here leaves the previously saved donation state in place rather than
            // clearing it.
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            Purchase premiumPurchase = inventory.getPurchase(SKU_DONATE);
            // Saves true only when a donate purchase exists and its payload matches; a missing
            // purchase or a wrong payload overwrites the state with false.
            prefs.saveDonateState(premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
            // Ads are shown exactly when prefs still reports them as not disabled after the save.
            ads.show(!prefs.isAdsDisabled());
        }
    };

    // The helper object
    IabHelper mHelper;

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // A failed purchase or a payload mismatch returns without touching prefs or ads.
            if (result.isFailure()) {
                return;
            }

            if (!verifyDeveloperPayload(purchase))
                return;

            Log.d(TAG, "Purchase successful.");


            // Only the donate SKU changes state; any other SKU is logged as successful and then
            // ignored.
            if (purchase.getSku().equals(SKU_DONATE)) {
                Log.d(TAG, "Purchase for disabling ads done. Congratulating user.");
                Toast.makeText(getApplicationContext(),getString(R.string.thx), Toast.LENGTH_SHORT).show();

                // The state is saved first and the ads are then hidden at once, so the change
                // takes effect without a fresh inventory query.
                prefs.saveDonateState(true);
                ads.show(false);
            }
        }
    };


    /**
     * The helper is offered every result first; only results it reports as unhandled go to the
     * default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d("DONATE", "onActivityResult handled by IABUtil.");
        }
    }



    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        // The payload stored with the purchase must equal PAYLOAD exactly; both listeners use this
        // check before changing any donation state.
        String payload = p.getDeveloperPayload();
        return payload.equals(PAYLOAD);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // The main_bip menu is used only when deviceId is BIP and the stored MAC address is not all
        // zeros.
        getMenuInflater().inflate((prefs.deviceId==DeviceType.BIP && !prefs.macAddr.equals("00:00:00:00:00:00"))
                ?R.menu.main_bip:R.menu.main, menu);

        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with a null parent and kept in rootView so the same view tree is the content
        // view.
        rootView = getLayoutInflater().inflate(getRootView(), null);
        setContentView(rootView);
        // Prefs must exist before billingInit, because the billing callbacks and buy() read and
        // write it.
        prefs = new Prefs(this);
        billingInit();
        // Ads receives the same Prefs instance that the billing listeners update.
        ads=new Ads(this,prefs);

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the Ads part release its resources when the activity is destroyed.
        ads.destroy();

        Log.d("Activity", "on destroy");
    }

    /**
     * Walks the tree depth-first, detaching each background drawable's callback and emptying each
     * group after its children are processed. AdapterView is skipped because removeAllViews throws
     * UnsupportedOperationException there.
     */
    protected void unbindDrawables(View view) {
        if (view == null)
            return;

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not listed fall through untouched, and every case still returns the result of the
        // default handling.
        switch (item.getItemId()) {
            case R.id.lang:
                openLangDialog();
                break;
            case R.id.help:
                openHelp();
                break;
            case R.id.about:
                openVersion();
                break;
            case R.id.notyacccess:
                openNotificationSettings();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void openLangDialog() {
        // The language change is only requested here, as a LANG command broadcast to the service.
        setLang(this);
    }


    public void openHelp(){
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);


                // set title
                alertDialogBuilder.setTitle(R.string.help);

                alertDialogBuilder
                        .setMessage(getString(R.string.noty))
                        .setCancelable(true)

                        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, close
                                dialog.cancel();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
    }

    private void openVersion() {
        // If the package lookup fails, build_date stays empty and the dialog opens with an empty
        // message.
        String ver = "";
        StringBuilder build_date = new StringBuilder();

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(this.getPackageName() , 0);
            ver = pi.versionName;
            // lastUpdateTime is the package's last install or update time in milliseconds since
            // the epoch, formatted with Date.toString.
            String date = new Date(pi.lastUpdateTime).toString();
            build_date.append(getString(R.string.app_surname) + "\n\n"+getString(R.string.ver)+" " + ver + " ("+date+")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);


        // set title
        alertDialogBuilder.setTitle(R.string.app_name);

        alertDialogBuilder
                .setMessage(build_date.toString())
                .setCancelable(true)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, close
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    protected void openNotificationSettings() {
        // Opens the system screen where notification listener access is granted, by its action
        // string.
        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered before checkAccess() so the SERVICE_CHECK reply to that
        // request can be received. Not exported, so only this app's broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(serviceChecker, new IntentFilter(Service.CHECK_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(serviceChecker, new IntentFilter(Service.CHECK_ACTION));
        }
        checkAccess();
    }
    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so service replies are handled only while this
        // activity is in the foreground.
        unregisterReceiver(serviceChecker);
        super.onPause();
    }

    private static final int MAX_ERR = 2;

    /**
     * Builds a non-cancelable dialog, so the user must pick a button to dismiss it. Example: the
     * first unbound reply makes err 1 and shows the plain message; the second makes err 2,
     * reaching MAX_ERR, so the reboot hint is appended and also shown as a toast.
     */
    protected void openAlertAccess() {
        if (dialogOpen) return;
        String message = getString(R.string.help_message);
        StringBuilder s_message = new StringBuilder();
        s_message.append(message);
        if (err >= MAX_ERR) {
            s_message.append("\n\n");
            s_message.append(getString(R.string.try_reboot));
            Toast.makeText(this, getString(R.string.try_reboot), Toast.LENGTH_LONG).show();
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);


        // set title
        alertDialogBuilder.setTitle(R.string.access_title);

        alertDialogBuilder
                .setMessage(s_message.toString())
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, close
                        dialog.cancel();
                        dialogOpen = false;
                        // Cancel closes the activity when the service is not running, so the
                        // screen is not left open without it.
                        if (!Service.isServiceRunning(AppActivity.this)) {
                            finish();
                        }
                    }
                })
        .setPositiveButton(R.string.notification_access,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Opens the settings screen; when the user returns, onResume sends a new check.
                openNotificationSettings();
                // if this button is clicked, close
                dialog.cancel();
                dialogOpen = false;
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
        // Set only after show, so a later reply that arrives while the dialog is open returns
        // early.
        dialogOpen = true;
    }

    private BroadcastReceiver serviceChecker = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The reply must carry CHECK_ACTION and have extras; a missing IS_BOUND key reads as
            // false.
            if (intent.getAction() != null
                    && intent.getAction().equals(Service.CHECK_ACTION)
                    && intent.getExtras() != null) {
                // A SERVICE_CHECK without extras is no answer from the service and is ignored.
                boolean isBound = intent.getExtras().getBoolean(Service.IS_BOUND);
                if (!isBound) {
                    // Incremented before the dialog opens, so openAlertAccess sees the count
                    // including this reply.
                    err++;
                    openAlertAccess();
                } else {
                    err = 0;
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back always finishes this activity instead of running the default back handling.
        finish();
    }

    /**
     * Copies the alert's name, title, text, type icon and style into extras on a SEND command.
     * setPackage keeps the broadcast within this app.
     */
    public static void sendNewAlert(Context context, Noty noty) {
        // Every command is a broadcast to the same action with a command extra.
        Intent i=new Intent(Service.COMMAND_ACTION);
        i.putExtra(Service.COMMAND, Service.Command.SEND);
        i.putExtra(Service.Command.Fields.NAME, noty.getName());
        i.putExtra(Service.Command.Fields.TITLE, noty.getTitle());
        i.putExtra(Service.Command.Fields.TEXT, noty.getText());
        i.putExtra(Service.Command.Fields.ICON, noty.getType().icon);
        i.putExtra(Service.Command.Fields.STYLE, noty.getStyle());
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
    }

    public void sendNewAlert(Noty noty) {
        sendNewAlert(this, noty);
    }

    /**
     * Asks the service to reread preferences; like the helpers below, it carries only a command
     * extra.
     */
    public void updatePrefs() {
        Intent i=new Intent(Service.COMMAND_ACTION);
        i.putExtra(Service.COMMAND, Service.Command.PREFS_UPDATE);
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    public void updateBt() {
        Intent i=new Intent(Service.COMMAND_ACTION);
        i.putExtra(Service.COMMAND, Service.Command.BT_UPDATE);
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }
    public void testAlert() {
        Intent i=new Intent(Service.COMMAND_ACTION);
        i.putExtra(Service.COMMAND, Service.Command.TEST);
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }
    /**
     * The service's answer arrives as a CHECK_ACTION broadcast, which serviceChecker receives only
     * between onResume and onPause.
     */
    public void checkAccess() {
        Intent i=new Intent(Service.COMMAND_ACTION);
        i.putExtra(Service.COMMAND, Service.Command.CHECK);
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }
    /**
     * Static so callers without an AppActivity can request a language change through any Context.
     */
    public static void setLang(Context c) {
        Intent i=new Intent(Service.COMMAND_ACTION);
        i.putExtra(Service.COMMAND, Service.Command.LANG);
        i.setPackage(c.getPackageName());
        c.sendBroadcast(i);
    }
}
