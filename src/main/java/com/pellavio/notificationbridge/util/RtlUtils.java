package com.pellavio.notificationbridge.util;

import android.icu.text.ArabicShaping;
import android.icu.text.ArabicShapingException;
import android.icu.text.Bidi;

import java.util.ArrayList;
import java.util.List;

/**
 * The watch draws text left to right and does not shape Arabic, so right-to-left text is shaped,
 * wrapped and put in visual order here.
 */
public final class RtlUtils {

    /**
     * Text without right-to-left characters comes back as it was. Otherwise, with
     * contextualSupport, letters take their contextual forms; each line is wrapped at word bounds
     * into lines of at most maxLineSize characters, and each line is put in visual order.
     */
    public static String fixRtl(String text, boolean contextualSupport, int maxLineSize) {
        if (!hasRtl(text)) return text;

        if (contextualSupport) {
            try {
                text = new ArabicShaping(ArabicShaping.LETTERS_SHAPE).shape(text);
            } catch (ArabicShapingException e) {
                e.printStackTrace();
            }
        }

        StringBuilder result = new StringBuilder();
        for (String paragraph : text.split("\n", -1)) {
            for (String line : wrap(paragraph, maxLineSize)) {
                if (result.length() > 0) result.append('\n');
                Bidi bidi = new Bidi(line, Bidi.LEVEL_DEFAULT_LTR);
                result.append(bidi.writeReordered(Bidi.DO_MIRRORING));
            }
        }
        return result.toString();
    }

    private static boolean hasRtl(String text) {
        for (int i = 0; i < text.length(); i++) {
            byte dir = Character.getDirectionality(text.charAt(i));
            if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * Breaks at spaces; a word longer than a line is cut.
     */
    private static List<String> wrap(String paragraph, int maxLineSize) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : paragraph.split(" ")) {
            while (word.length() > maxLineSize) {
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                lines.add(word.substring(0, maxLineSize));
                word = word.substring(maxLineSize);
            }
            if (line.length() > 0 && line.length() + 1 + word.length() > maxLineSize) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        lines.add(line.toString());
        return lines;
    }
}
