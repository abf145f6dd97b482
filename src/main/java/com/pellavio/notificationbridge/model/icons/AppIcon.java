/*
 * Maps app package names to the icon constant shown for their notifications, held in one shared
 * lookup table. The table is a HashMap subclass whose private constructor fills it, so getInstance
 * builds it on first use and returns the same object after that. Callers normally go through
 * getBipIcon, which turns a package name into a BipIcon and falls back to BipIcon.APP for null or
 * unlisted names. Many packages share one icon, and keys are exact, case-sensitive package
 * strings.
 */
package com.pellavio.notificationbridge.model.icons;

import java.util.HashMap;

public class AppIcon extends HashMap<String, BipIcon> {

    private static AppIcon _instance;

    /**
     * Builds the table lazily on the first call. Every later call returns that same instance, so
     * an entry added through the public put is seen by all callers.
     */
    public static AppIcon getInstance() {
        if (_instance == null) _instance = new AppIcon();
        return _instance;
    }

    /**
     * Looks up the exact package string, so the result is never null. For example "com.fsck.k9"
     * yields EMAIL, while null, an unlisted name such as "x.y", or a name in a different case
     * yields APP.
     */
    public static BipIcon getBipIcon(String packageName) {
        if (packageName != null) {
            if ((getInstance() != null) && (getInstance().get(packageName) != null)) {
                return getInstance().get(packageName);
            }
        }
        return BipIcon.APP;
    }

    /**
     * Private, so instances come only from getInstance. Each put adds one package-to-icon pair.
     * Several packages may share an icon, and a repeated key would keep only its last put.
     */
    private AppIcon() {
        put("com.fsck.k9", BipIcon.EMAIL);
        put("com.fsck.k9.material", BipIcon.EMAIL);
        put("com.imaeses.squeaky", BipIcon.EMAIL);
        put("com.android.email", BipIcon.EMAIL);

        put("com.moez.QKSMS", BipIcon.MESSAGE);
        put("com.android.mms", BipIcon.MESSAGE);
        put("com.android.messaging", BipIcon.MESSAGE);
        put("com.sonyericsson.conversations", BipIcon.MESSAGE);
        put("org.smssecure.smssecure", BipIcon.MESSAGE);
        put("com.google.android.apps.messaging", BipIcon.MESSAGE);

        put("com.google.android.gm", BipIcon.EMAIL);
        put("com.google.android.apps.inbox", BipIcon.EMAIL);
        put("com.google.android.talk", BipIcon.HANGOUTS);
        put("com.google.android.apps.fireball", BipIcon.HANGOUTS);
        put("com.google.android.apps.tachyon", BipIcon.HANGOUTS);
        put("com.google.android.apps.photos", BipIcon.INSTAGRAM);

        put("eu.siacs.conversations", BipIcon.CHAT);
        put("org.telegram.messenger", BipIcon.TELEGRAM);
        put("org.telegram.plus", BipIcon.TELEGRAM);
        put("org.thunderdog.challegram", BipIcon.TELEGRAM);
        put("com.criptocompass.bit", BipIcon.TELEGRAM);
        put("telegram.messenger.telex", BipIcon.TELEGRAM);
        put("org.mariotaku.twidere", BipIcon.TWITTER);
        put("com.twitter.android", BipIcon.TWITTER);
        put("org.andstatus.app", BipIcon.TWITTER);
        put("org.mustard.android", BipIcon.TWITTER);

        put("me.zeeroooo.materialfb", BipIcon.FACEBOOK);
        put("it.rignanese.leo.slimfacebook", BipIcon.FACEBOOK);
        put("me.jakelane.wrapperforfacebook", BipIcon.FACEBOOK);
        put("com.facebook.katana", BipIcon.FACEBOOK);
        put("com.facebook.lite", BipIcon.FACEBOOK);
        put("org.indywidualni.fblite", BipIcon.FACEBOOK);
        put("com.facebook.orca", BipIcon.FACEBOOK_MESSENGER);
        put("com.facebook.mlite", BipIcon.FACEBOOK_MESSENGER);

        put("com.whatsapp", BipIcon.WHATSAPP);
        put("com.hipchat", BipIcon.BLUE_CHAT);
        put("com.skype.raider", BipIcon.SKYPE);
        put("com.mailboxapp", BipIcon.EMAIL);
        put("com.snapchat.android", BipIcon.SNAPCHAT);
        put("com.tencent.mm", BipIcon.CHAT);
        put("com.viber.voip", BipIcon.VIBER);
        put("com.instagram.android", BipIcon.INSTAGRAM);

        put("jp.naver.line.android", BipIcon.LINE);
        put("com.microsoft.office.outlook", BipIcon.EMAIL);
        put("com.yahoo.mobile.client.android.mail", BipIcon.EMAIL);
        put("com.kakao.talk", BipIcon.CHAT);

        put("com.vkontakte.android", BipIcon.VKONTAKTE);
        put("com.perm.kate_new_6", BipIcon.VKONTAKTE);
        put("com.amberfog.vkfree", BipIcon.VKONTAKTE);

        put("com.nianticlabs.pokemongo", BipIcon.POKEMON_GO);
        put("com.nianticproject.ingress", BipIcon.POKEMON_GO);
        put("com.valvesoftware.android.steam.community", BipIcon.POKEMON_GO);
        put("com.google.android.calendar", BipIcon.CALENDAR);
        put("com.android.calendar", BipIcon.CALENDAR);

        put("com.xiaomi.hm.health", BipIcon.MI_APP);
        put("com.mi.global.bbs", BipIcon.MI);
        put("com.miui.enbbs", BipIcon.MI);
        put("com.xiaomi.channel", BipIcon.MI_CHAT);

        put("ru.yandex.mail", BipIcon.EMAIL);
        put("ru.mail.mailapp", BipIcon.EMAIL);
        put("ru.fourpda.client", BipIcon.MESSAGE);
        put("ua.privatbank.ap24", BipIcon.MESSAGE);
        put("com.google.android.apps.walletnfcrel", BipIcon.MESSAGE); //google pay
    }
}
