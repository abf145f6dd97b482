/*
 * Builds alerts through Noty for several devices, styles and icons, and compares the exact bytes
 * of getAlertMessage() with a layout built by hand in bytes(). That layout is a category byte, the
 * byte 1, an optional icon byte, then payload, body and subject each ended by a NUL, and two more
 * NULs. alert() puts the device and text-cut flag on fresh Prefs, so cases differ only in what the
 * test passes.
 */
package com.pellavio.notificationbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pellavio.notificationbridge.ble.DeviceType;
import com.pellavio.notificationbridge.model.icons.BipIcon;
import com.pellavio.notificationbridge.model.notifications.Noty;
import com.pellavio.notificationbridge.model.notifications.Style;
import com.pellavio.notificationbridge.parts.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NotyTest {

    private static byte[] alert(int device, int style, BipIcon icon, String title, String text) {
        return alert(device, style, icon, title, text, false);
    }

    private static byte[] alert(int device, int style, BipIcon icon, String title, String text, boolean textCut) {
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        prefs.deviceId = device;
        prefs.textCut = textCut;
        return new Noty("Chat", title, text, null, icon, style, prefs).getNewAlert().getAlertMessage();
    }

    /**
     * Each number is cast to a char, and ISO-8859-1 turns each such char into exactly one byte, so
     * values up to 255 such as 0xFA stay single bytes. A negative icon leaves that byte out.
     */
    private static byte[] bytes(int category, int icon, String payload, String body, String subject) {
        String s = (char) category + "" + (char) 1 + (icon >= 0 ? "" + (char) icon : "")
                + payload + "\0" + body + "\0" + subject + "\0\0\0";
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void stylesLayOutWatchAndBandAlerts() {
        // On the watch the title is expected as payload and on the band as subject. STYLE_2 brings
        // in the app name "Chat", STYLE_3C expects the app name and text upper-cased with the
        // title dropped, and DEFAULT matches STYLE_1 on the watch.
        assertArrayEquals(bytes(0xFA, 11, "Ann", "Hi", ""), alert(DeviceType.BIP, Style.STYLE_1, BipIcon.APP, "Ann", "Hi"));
        assertArrayEquals(bytes(0xFA, 11, "", "Hi", "Ann"), alert(DeviceType.BAND3, Style.STYLE_1, BipIcon.APP, "Ann", "Hi"));
        assertArrayEquals(bytes(0xFA, 11, "Chat", "Ann: Hi", ""), alert(DeviceType.BIP, Style.STYLE_2, BipIcon.APP, "Ann", "Hi"));
        assertArrayEquals(bytes(0xFA, 11, "Ann", " Hi", "Chat"), alert(DeviceType.BAND3, Style.STYLE_2, BipIcon.APP, "Ann", "Hi"));
        assertArrayEquals(bytes(0xFA, 11, "CHAT", "HI", ""), alert(DeviceType.GTS, Style.STYLE_3C, BipIcon.APP, "Ann", "Hi"));
        assertArrayEquals(bytes(0xFA, 11, "Ann", "Hi", ""), alert(DeviceType.BIP, Style.DEFAULT, BipIcon.APP, "Ann", "Hi"));
        // SMS and Email carry no icon byte
        assertArrayEquals(bytes(5, -1, "Ann", "Hi", ""), alert(DeviceType.BIP, Style.STYLE_1, BipIcon.MESSAGE, "Ann", "Hi"));
        assertArrayEquals(bytes(1, -1, "Ann", "Hi", ""), alert(DeviceType.BIP, Style.STYLE_1, BipIcon.EMAIL, "Ann", "Hi"));
    }

    @Test
    public void senderInTheTitleMovesToTheTextUnlessRightToLeft() {
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        // Without RTL support the title "Ann: Bob" is split at the colon: "Ann" stays the payload
        // and "Bob: " goes before the text.
        assertArrayEquals(bytes(0xFA, 11, "Ann", "Bob: Hi", ""), new Noty("Chat", "Ann: Bob", "Hi", null, BipIcon.APP, Style.STYLE_1, prefs).getNewAlert().getAlertMessage());
        prefs.rtlSupport.enable = true;
        assertArrayEquals(bytes(0xFA, 11, "Ann: Bob", "Hi", ""), new Noty("Chat", "Ann: Bob", "Hi", null, BipIcon.APP, Style.STYLE_1, prefs).getNewAlert().getAlertMessage());
    }

    @Test
    public void alertKeepsToItsByteBudget() {
        char[] longTitle = new char[300];
        Arrays.fill(longTitle, 't');
        char[] longText = new char[300];
        Arrays.fill(longText, 'x');
        // band: subject (title) at most 30 bytes, payload empty, the body fills the rest of 240
        byte[] band = alert(DeviceType.BAND3, Style.STYLE_1, BipIcon.APP, new String(longTitle), new String(longText));
        // Band total: 3 header bytes, an empty payload, 240 body bytes, a 30-byte subject, three
        // NULs and the two-byte tail, 278 in all.
        assertEquals(3 + 0 + 1 + 240 + 1 + 30 + 1 + 2, band.length);
        // watch: payload (title) takes 240, nothing is left for the body
        byte[] watch = alert(DeviceType.BIP, Style.STYLE_1, BipIcon.APP, new String(longTitle), new String(longText));
        // Watch total: 3 + 240 + 1 + 1 + 1 + 2 = 248 bytes, with body and subject both empty.
        assertEquals(3 + 240 + 1 + 0 + 1 + 0 + 1 + 2, watch.length);
        // text cut: the body keeps the device's 50 characters
        byte[] cut = alert(DeviceType.BIP, Style.STYLE_1, BipIcon.APP, "Ann", new String(longText), true);
        // With text cut on, the three-letter title and a 50-character body give 61 bytes.
        assertEquals(3 + 3 + 1 + 50 + 1 + 0 + 1 + 2, cut.length);
    }
}
