/*
 * Logs each of four fixed sample texts under the tag Tests, followed by what the right-to-left
 * fixer, the emoji parser, truncation and MD5 make of it. Nothing is checked; the results can only
 * be read from the log.
 */
package com.pellavio.notificationbridge.util;

import android.util.Log;

import com.vdurmont.emoji.EmojiParser;

/**
 * Self-check routine: runs fixed sample texts through the text functions and logs each result.
 */
public final class Tests {
    private static final String TAG = "Tests";

    private static final String[] SAMPLES = {
            "Hello, world",
            "\u0645\u0631\u062d\u0628\u0627 \u0628\u0627\u0644\u0639\u0627\u0644\u0645",
            "\u05e9\u05dc\u05d5\u05dd \u05e2\u05d5\u05dc\u05dd 123",
            "Smile \ud83d\ude00 heart \u2764\ufe0f"
    };

    public static void testAll() {
        for (String sample : SAMPLES) {
            Log.d(TAG, "text: " + sample);
            Log.d(TAG, "fixRtl: " + RtlUtils.fixRtl(sample, false, 18));
            // Shaping is switched on here and lines are 9 characters instead of 18, so
            // right-to-left samples longer than nine characters come out on several lines.
            Log.d(TAG, "fixRtl contextual: " + RtlUtils.fixRtl(sample, true, 9));
            Log.d(TAG, "aliases: " + EmojiParser.parseToAliases(sample));
            Log.d(TAG, "no emoji: " + EmojiParser.removeAllEmojis(sample));
            Log.d(TAG, "truncate: " + StringUtils.truncate(sample, 10));
            Log.d(TAG, "md5: " + StringUtils.toMd5(sample));
        }
    }
}
