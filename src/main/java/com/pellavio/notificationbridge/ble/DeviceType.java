/*
 * Maps the integer device ids 0 to 5 to settings for each type: write length, right-to-left line
 * size, cut length, display name, default style and whether the device counts as a bracelet.
 * getTypeByName turns a device name into an id. In every lookup an unknown id falls back to BIP's
 * value. Bluetooth uses getLenght for the MTU it requests and getTypeByName to fill
 * prefs.deviceId. Implementing Style brings STYLE_1 and STYLE_2 into scope without a prefix.
 */
package com.pellavio.notificationbridge.ble;

import android.content.Context;
import android.util.Log;

import com.pellavio.notificationbridge.R;
import com.pellavio.notificationbridge.model.notifications.Style;

public final class DeviceType implements Style {

    /**
     * getTypeByName returns these values, and Bluetooth keeps the result in prefs.deviceId.
     */
    public static final int BIP = 0;
    public static final int COR = 1;
    public static final int BAND3 = 2;
    public static final int BAND4 = 3;
    public static final int GTR = 4;
    public static final int GTS = 5;

    /**
     * All types share 240, which Bluetooth.open requests as the MTU.
     */
    private static final int BIP_MAX_LENGHT = 240;
    private static final int COR_MAX_LENGHT = 240;
    private static final int BAND3_MAX_LENGHT = 240;
    private static final int BAND4_MAX_LENGHT = 240;
    private static final int GTR_MAX_LENGHT = 240;
    private static final int GTS_MAX_LENGHT = 240;

    /**
     * The three types isBraclet accepts (COR, BAND3, BAND4) get 9; the others get 18.
     */
    private static final int BIP_MAX_RTL = 18;
    private static final int COR_MAX_RTL = 9;
    private static final int BAND3_MAX_RTL = 9;
    private static final int BAND4_MAX_RTL = 9;
    private static final int GTR_MAX_RTL = 18;
    private static final int GTS_MAX_RTL = 18;

    /**
     * All types share 50, so getCutLenght gives 50 for any id.
     */
    private static final int BIP_CUT_LENGHT = 50;
    private static final int COR_CUT_LENGHT = 50;
    private static final int BAND3_CUT_LENGHT = 50;
    private static final int BAND4_CUT_LENGHT = 50;
    private static final int GTR_CUT_LENGHT = 50;
    private static final int GTS_CUT_LENGHT = 50;


    /**
     * BAND3 defaults to STYLE_2; every other id defaults to STYLE_1.
     */
    public static int getDefaultStyle(int id) {
        switch (id) {
            case BAND3:
                return STYLE_2;
            default:
                return STYLE_1;
        }
    }

    /**
     * True only for COR, BAND3 and BAND4; GTR, GTS, BIP and unknown ids give false.
     */
    public static boolean isBraclet(int id) {
        switch (id) {
            case BAND3:
                return true;
            case BAND4:
                return true;
            case COR:
                return true;
            default:
                return false;
        }
    }

    /**
     * An unknown id falls back to BIP's 18.
     */
    public static int getRtlMaxLineSize(int id) {
        switch (id) {
            case BIP:
                return BIP_MAX_RTL;
            case COR:
                return COR_MAX_RTL;
            case BAND3:
                return BAND3_MAX_RTL;
            case BAND4:
                return BAND4_MAX_RTL;
            case GTR:
                return GTR_MAX_RTL;
            case GTS:
                return GTS_MAX_RTL;
            default:
                return BIP_MAX_RTL;
        }
    }

    public static int getCutLenght(int id) {
        switch (id) {
            case BIP:
                return BIP_CUT_LENGHT;
            case COR:
                return COR_CUT_LENGHT;
            case BAND3:
                return BAND3_CUT_LENGHT;
            case BAND4:
                return BAND4_CUT_LENGHT;
            case GTR:
                return GTR_CUT_LENGHT;
            case GTS:
                return GTS_CUT_LENGHT;
            default:
                return BIP_CUT_LENGHT;
        }
    }

    /**
     * Every case returns 240, the BIP fallback included.
     */
    public static int getLenght(int id) {
        switch (id) {
            case BIP:
                return BIP_MAX_LENGHT;
            case COR:
                return COR_MAX_LENGHT;
            case BAND3:
                return BAND3_MAX_LENGHT;
            case BAND4:
                return BAND4_MAX_LENGHT;
            case GTR:
                return GTR_MAX_LENGHT;
            case GTS:
                return GTS_MAX_LENGHT;
            default:
                return BIP_MAX_LENGHT;
        }
    }

    /**
     * Looks up each type's name in the app's string resources; an unknown id gets the bip string.
     */
    public static String getDevName(Context context, int id) {
        switch (id) {
            case BIP:
                return context.getString(R.string.bip);
            case COR:
                return context.getString(R.string.cor);
            case BAND3:
                return context.getString(R.string.band3);
            case BAND4:
                return context.getString(R.string.band4);
            case GTR:
                return context.getString(R.string.gtr);
            case GTS:
                return context.getString(R.string.gts);
            default:
                return context.getString(R.string.bip);
        }
    }

    /**
     * The order of the checks matters, and null maps to BIP. "bip" wins over
     * everything. "band" needs a digit, so "mi band 3" gives BAND3, and a name holding both 3 and
     * 4 also gives BAND3. "mi band" alone falls through to BIP. "cor" is checked before "gtr" and
     * "gts".
     */
    public static int getTypeByName(String name) {
        if (name == null) return BIP;
        Log.d("DEVNANE", name);
        // Lowercasing here means callers need not do it; Bluetooth already passes a lowercased
        // name.
        name = name.toLowerCase();
        if (name.contains("bip")) {
            return BIP;
        } else if (name.contains("band") && name.contains("3")) {
            return BAND3;
        } else if (name.contains("band") && name.contains("4")) {
            return BAND4;
        } else if (name.contains("cor")) {
            return COR;
        } else if (name.contains("gtr")) {
            return GTR;
        } else if (name.contains("gts")) {
            return GTS;
        } else return BIP;
    }
}
