/*
 * Runs Utils.toString over sample strings with different Prefs settings: the replacement list,
 * emoji modes, accent folding, removal of bidi marks, and right-to-left reordering, wrapping and
 * shaping. JUnit creates a new instance for each test, so the prefs field starts fresh and changes
 * in one test do not leak into another. The last test long-presses the test button and reads the
 * self-check's log lines.
 */
package com.pellavio.notificationbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.pellavio.notificationbridge.activities.MainActivity;
import com.pellavio.notificationbridge.parts.Prefs;
import com.pellavio.notificationbridge.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TextModesTest {
    private static final String GRINNING = "\ud83d\ude00";

    private final Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());

    /**
     * Sets smilesMode on the shared prefs before converting, so every call states its own mode.
     */
    private String text(int smilesMode, String text) {
        prefs.smilesMode = smilesMode;
        return Utils.toString(text, prefs);
    }

    @Test
    public void replacementListIsAppliedAsWrittenLowerAndUpperCase() {
        // "bad" has no second part and the last line is empty, so after save and reload only "Hi
        // Hello" is left.
        prefs.setListWithFixString("Hi Hello\nbad\n", prefs.replaceCharsList);
        prefs.save();
        Prefs loaded = new Prefs(RuntimeEnvironment.getApplication());
        assertEquals(1, loaded.replaceCharsList.size());
        // The rule is applied as written, lower-cased and upper-cased, turning Hi, hi and HI into
        // Hello, hello and HELLO.
        assertEquals("Hello there, hello, HELLO", Utils.toString("Hi there, hi, HI", loaded));

        // an entry with no second part is skipped
        loaded.replaceCharsList.add("alone");
        // The entry was added to the list directly, past the filtering in setListWithFixString, so
        // this checks that toString itself ignores it.
        assertEquals("alone", Utils.toString("alone", loaded));

        // signs are plain text on both sides
        loaded.replaceCharsList.add("+1 plus");
        loaded.replaceCharsList.add("USD $");
        assertEquals("plus 5 $", Utils.toString("+1 5 USD", loaded));
    }

    @Test
    public void emojiModes() {
        assertEquals("Hi " + GRINNING, text(Prefs.SmilesMode.DEFAULT, "Hi " + GRINNING));
        assertEquals("Hi :grinning:", text(Prefs.SmilesMode.TEXT, "Hi " + GRINNING));
        assertEquals("Hi :-D X-)", text(Prefs.SmilesMode.TEXT_ASCII, "Hi " + GRINNING + " \ud83d\ude0a"));
        // Removal also drops the space left before the emoji; a text of only emoji becomes
        // "Emoji", and a blank text becomes empty.
        assertEquals("Hi", text(Prefs.SmilesMode.REMOVE, "Hi " + GRINNING));
        assertEquals("Emoji", text(Prefs.SmilesMode.REMOVE, GRINNING + GRINNING));
        assertEquals("", text(Prefs.SmilesMode.REMOVE, " "));
        assertEquals("Hi \uaf00", text(Prefs.SmilesMode.CUSTOM_FONTS, "Hi " + GRINNING));
    }

    @Test
    public void accentsAreFoldedAndBidiMarksRemoved() {
        prefs.stringReplacer = true;
        // With stringReplacer on, accented letters lose their accents; with it off they stay,
        // while the bidi marks are removed either way.
        assertEquals("Ca ete", Utils.toString("\u00c7\u00e0 \u00e9t\u00e9", prefs));
        prefs.stringReplacer = false;
        assertEquals("\u00c7a", Utils.toString("\u00c7a", prefs));
        assertEquals("abc", Utils.toString("a\u200eb\u202bc\u202e", prefs));
    }

    @Test
    public void rightToLeftTextIsReorderedWrappedAndShaped() {
        prefs.rtlSupport.enable = true;
        prefs.rtlSupport.maxLineSize = 4;
        // "shalom olam": two words wrapped at four letters, each line in visual order
        assertEquals("\u05dd\u05d5\u05dc\u05e9\n\u05dd\u05dc\u05d5\u05e2", Utils.toString("\u05e9\u05dc\u05d5\u05dd \u05e2\u05d5\u05dc\u05dd", prefs));
        assertEquals("Hello world", Utils.toString("Hello world", prefs));

        // "salam": contextual forms, right to left
        prefs.rtlSupport.maxLineSize = 18;
        String plain = Utils.toString("\u0633\u0644\u0627\u0645", prefs);
        assertEquals("\u0645\u0627\u0644\u0633", plain);
        prefs.rtlSupport.contextualSupport = true;
        String shaped = Utils.toString("\u0633\u0644\u0627\u0645", prefs);
        for (char c : shaped.toCharArray()) {
            // With contextual support every char is expected in the U+FE70 to U+FEFF
            // presentation-forms block, and the char's hex code is the failure message.
            assertTrue(Integer.toHexString(c), c >= '\ufe70' && c <= '\ufeff');
        }
    }

    @Test
    public void longPressOnTestButtonRunsTheSelfCheck() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // performLongClick returns true only when the long click is handled; the self-check writes
        // its results to the log under the tag "Tests".
        assertTrue(activity.findViewById(R.id.test).performLongClick());
        assertFalse(ShadowLog.getLogsForTag("Tests").isEmpty());
        boolean reordered = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tests")) {
            reordered |= item.msg.startsWith("fixRtl: \u0645\u0644\u0627\u0639\u0644\u0627\u0628");
        }
        assertTrue(reordered);
    }
}
