/*
 * Lists the notification icons, each pairing a byte code that NewAlert sends as the icon byte with
 * an Android drawable resource. Lookups by number or by constant name scan the values in
 * declaration order and return APP when nothing matches.
 */
package com.pellavio.notificationbridge.model.icons;

import com.pellavio.notificationbridge.R;

public enum BipIcon {

    APP((byte) 11, R.drawable.unknown),
    CHAT((byte) 0, R.drawable.chat),
    BLUE_CHAT((byte) 13, R.drawable.app2),
    EMAIL((byte) 34, R.drawable.email),
    MESSAGE((byte) 10, R.drawable.sms),
    FACEBOOK((byte) 3, R.drawable.fb),
    FACEBOOK_MESSENGER((byte) 22, R.drawable.fbm),
    TELEGRAM((byte) 25, R.drawable.telegram),
    VIBER((byte) 23, R.drawable.viber),
    TWITTER((byte) 4, R.drawable.twitter),
    INSTAGRAM((byte) 12, R.drawable.instagram),
    SNAPCHAT((byte) 6, R.drawable.snapchat),
    WHATSAPP((byte) 7, R.drawable.wathsup),
    SKYPE((byte) 27, R.drawable.skype),
    VKONTAKTE((byte) 28, R.drawable.vk),
    CALENDAR((byte) 21, R.drawable.calendar),
    POKEMON_GO((byte) 29, R.drawable.pockemon),
    HANGOUTS((byte) 30, R.drawable.talk),
    MI((byte) 31, R.drawable.mi),
    MI_CHAT((byte) 2, R.drawable.michat),
    MI_APP((byte) 5, R.drawable.miband),

    FIRE((byte) 8, R.drawable.app5),
    PENGUIN((byte) 1, R.drawable.qq),
    COW((byte) 14, R.drawable.app3),
    STAR((byte) 17, R.drawable.app4),
    LINE((byte) 24, R.drawable.line),

    WEATHER((byte) 35, R.drawable.app9);

    public byte id;
    public int icon;
    public int res;

    /**
     * Copies the byte into both id and icon, so the two start equal, and res keeps the drawable
     * reference.
     */
    BipIcon(byte id, int res) {
        this.id = id;
        this.icon = id;
        this.res = res;
    }

    /**
     * Compares against icon with the byte widened to int. For example get(34) returns EMAIL, and
     * an unused number such as 300 returns APP.
     */
    public static BipIcon get(int id) {
        for (BipIcon alertType : BipIcon.values()) {
            if (alertType.icon == id) {
                return alertType;
            }
        }

        return BipIcon.APP;
    }

    /**
     * Matches the exact, case-sensitive constant name: "EMAIL" gives EMAIL, while "email" or null
     * gives APP.
     */
    public static BipIcon get(String name) {
        for (BipIcon alertType : BipIcon.values()) {
            if (alertType.name().equals(name)) {
                return alertType;
            }
        }

        return BipIcon.APP;
    }
}
