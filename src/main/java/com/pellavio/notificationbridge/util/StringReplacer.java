/*
 * Cleans notification text through a fixed series of string passes in replace. First come the
 * user's own substitutions from Prefs, then one emoji handling mode chosen by prefs.smilesMode,
 * then optional character folding through a lookup table, then optional right-to-left reshaping by
 * RtlUtils, and last the deletion of a small set of characters. The three lookup tables are
 * HashMap subclasses built lazily into static fields and reused across calls. The emoji and
 * folding tables are set back to null when their setting is off, while the final table stays for
 * the life of the class.
 */
package com.pellavio.notificationbridge.util;

import com.pellavio.notificationbridge.parts.Prefs;
import com.vdurmont.emoji.EmojiParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implementing Prefs.SmilesMode lets the switch in replace name the mode constants DEFAULT, TEXT,
 * REMOVE, TEXT_ASCII and CUSTOM_FONTS without qualification.
 */
class StringReplacer implements Prefs.SmilesMode {

    private static final int MAX_SYM = 256;

    /**
     * Each table field stays null until replace first needs it. The accent and emoji fields are
     * set back to null when their setting is off, so the table is rebuilt on the next call that
     * needs it.
     */
    private static AccentReplacer accentReplacer = null;
    private static EmojiAsciiReplacer emojiAsciiReplacer = null;
    /**
     * Built on first use and never cleared, because replace runs this table on every call whatever
     * the preferences say.
     */
    private static MainReplacer mainReplacer = null;


    /**
     * Returns the cleaned text. User substitutions run first, so they see the raw text. Every
     * emoji mode trims the text, so the later passes get trimmed input. Callers in Utils filter
     * out a null text before this point, and prefs.replaceCharsList must not be null because its
     * size is read directly.
     */
    static String replace(String text, Prefs prefs) {
        String result;

        if(prefs.replaceCharsList.size() > 0) {
            for(String substitution : prefs.replaceCharsList)
            {
                // Each entry is "from to", separated by one or more spaces. Entries that split
                // into any other number of parts are skipped, including one with a leading space.
                // Both parts are plain text, so signs such as "+" or "$" are replaced as written.
                String[] s = substitution.split(" +");
                if(s.length == 2) {
                    // Each entry is tried three ways: as written, fully lowercased and fully
                    // uppercased. For example, the entry "Hello Hi" turns "HELLO hello" into "HI
                    // hi": the exact form finds nothing, the lowercase pass gives "hi" and the
                    // uppercase pass gives "HI".
                    text = text.replace(s[0], s[1])
                            .replace(s[0].toLowerCase(), s[1].toLowerCase())
                            .replace(s[0].toUpperCase(), s[1].toUpperCase());
                }
            }
        }



        int mode = prefs.smilesMode;


        switch (mode) {
            // DEFAULT leaves emojis alone and only trims, the same as the default branch for
            // unknown modes.
            case DEFAULT:
                result = text.trim();
                break;
            case TEXT:
                // TEXT turns each emoji into its ":alias:" text form.
                result =  EmojiParser.parseToAliases(text).trim();
                break;
            case REMOVE:
                // Whether the text had visible content is recorded before removal, so that a
                // message that consisted only of emojis can be told apart from one that was blank
                // to begin with.
                boolean notEmpty = !text.trim().isEmpty();
                result = EmojiParser.removeAllEmojis(text).trim();
                // When stripping emojis empties a message that had content, prefs.emojiString is
                // returned in its place, so the message is not sent as empty. A message that was
                // blank to begin with stays empty.
                if(notEmpty && result.isEmpty())  result = prefs.emojiString;
                break;
            case TEXT_ASCII: {
                // TEXT_ASCII first converts emojis to ":alias:" form so the table below can match them
                // by alias. Aliases with no entry stay as text.
                result = EmojiParser.parseToAliases(text).trim();

                if (emojiAsciiReplacer == null) emojiAsciiReplacer = new EmojiAsciiReplacer();
                // Keys are passed to replaceAll, so they act as regular expressions, and values
                // act as replacement strings, where "$" and "\" have special meaning. The colons
                // on both ends of each key keep a short alias from matching inside a longer one
                // such as :stuck_out_tongue_winking_eye:, so the result does not depend on HashMap
                // iteration order.
                Iterator<Map.Entry<String, String>> it = emojiAsciiReplacer.entrySet().iterator();
                String k = "";
                String v = "";
                while (it.hasNext()) {
                    Map.Entry<String, String> pairs = it.next();
                    result = result.replaceAll(k = pairs.getKey(), v = pairs.getValue())
                            .replaceAll(k.toLowerCase(), v.toLowerCase());

                }
                break;
            }
            case CUSTOM_FONTS: {
                // CUSTOM_FONTS remaps emoji code points through toCustomFont. Unknown modes behave
                // like DEFAULT.
                result = toCustomFont(text).trim();
                break;
            }
            default:
                result = text.trim();
                break;
        }
        if((mode != TEXT_ASCII) && (emojiAsciiReplacer != null)) emojiAsciiReplacer=null;

        // Folding runs after emoji handling, so the aliases and emoticons produced above pass
        // through it as well. When the setting is off, the cached table is released.
        if (prefs.stringReplacer) {
            if(accentReplacer == null) accentReplacer = new AccentReplacer();
            Iterator<Map.Entry<String, String>> it = accentReplacer.entrySet().iterator();
            String k = "";
            String v = "";
            while (it.hasNext()) {
                Map.Entry<String, String> pairs = it.next();
                // Each key is applied as written and then lowercased, together with its lowercased
                // value. One uppercase entry therefore covers its lowercase pair too: the value
                // "AE" also makes the lowercased key become "ae".
                result = result.replaceAll(k = pairs.getKey(), v = pairs.getValue())
                        .replaceAll(k.toLowerCase(), v.toLowerCase());
            }
        }
        else accentReplacer = null;


        // RTL reshaping runs after folding and before the final deletion table, so the final pass
        // also removes any of its seven characters that fixRtl produces.
        if(prefs.rtlSupport.enable) {
            result = RtlUtils.fixRtl(result, prefs.rtlSupport.contextualSupport, prefs.rtlSupport.maxLineSize);
        }


        if(mainReplacer == null) mainReplacer = new MainReplacer();
        Iterator<Map.Entry<String, String>> it = mainReplacer.entrySet().iterator();
        String k = "";
        String v = "";
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            // These values are all empty, so the lowercase second pass only repeats a deletion
            // that has already happened and changes nothing.
            result = result.replaceAll(k = pairs.getKey(), v = pairs.getValue())
                    .replaceAll(k.toLowerCase(), v.toLowerCase());
        }





        return result;
    }





    // Maps emoji code points onto single BMP characters (shifted down to start at U+AC00)
    private static String toCustomFont(String text)
    {
        // Copies the text char by char and remaps only surrogate pairs whose code point lies in
        // the range 127744 to 129510. All other characters, including the second half of a pair
        // that was not remapped, are appended unchanged.
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isHighSurrogate(c)) {
                try {
                    // When a high surrogate is the last char, charAt(i + 1) throws, and the catch
                    // below keeps the lone surrogate as it is.
                    int codePoint = Character.toCodePoint(c, text.charAt(i + 1));
                    if(codePoint >= 127744 && codePoint <= 129510) {
                        // Subtracting 83712 maps the range onto 44032 to 45798. For example,
                        // 127744 becomes 44032, which is U+AC00. The top of the range gives 45798,
                        // which is still below 65536, so the cast to char at the next line loses
                        // nothing.
                        codePoint = codePoint - 83712;
                        output.append((char) codePoint);
                        // Skips the low surrogate, because the pair has been replaced by the one
                        // char just appended.
                        i++;
                    }
                    else {
                        // Only the high half is appended here. The loop then moves on to the low
                        // half and appends it through the plain branch, so the original pair comes
                        // through intact.
                        output.append(c);
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    output.append(c);
                }
            } else {
                output.append(c);
            }
        }
        return output.toString();
    }



    /**
     * Replaces each listed character with a plain form, most often a single Latin capital letter,
     * with "AE" for a few keys. Because replace also applies the lowercased key and value, an
     * uppercase entry folds its lowercase counterpart too. Adding an entry takes one put call and
     * needs no change to replace.
     */
    private static class AccentReplacer extends HashMap<String, String> {
        AccentReplacer(){
            put("\u0406", "I");
            put("\u0407", "I");
            put("\u0404", "\u042d");
            put("\u0490", "\u0413");
            put("\u00c0", "A");
            put("\u00c1", "A");
            put("\u00c2", "A");
            put("\u00c3", "A");
            put("\u0100", "A");
            put("\u0102", "A");
            put("\u0226", "A");
            put("\u00c4", "A");
            put("\u1ea2", "A");
            put("\u00c5", "A");
            put("\u01cd", "A");
            put("\u0200", "A");
            put("\u0202", "A");
            put("\u0104", "A");
            put("\u1ea0", "A");
            put("\u1e00", "A");
            put("\u1ea6", "A");
            put("\u1ea4", "A");
            put("\u1eaa", "A");
            put("\u1ea8", "A");
            put("\u1eb0", "A");
            put("\u1eae", "A");
            put("\u1eb4", "A");
            put("\u1eb2", "A");
            put("\u01e0", "A");
            put("\u01de", "A");
            put("\u01fa", "A");
            put("\u1eac", "A");
            put("\u1eb6", "A");
            put("\u023a", "A");
            put("\u2c6d", "A");
            put("\u2c6f", "A");
            put("\u2c70", "A");
            put("\u00c6", "AE");
            put("\u01fc", "AE");
            put("\u01e2", "AE");
            put("\u1e02", "B");
            put("\u0181", "B");
            put("\u1e04", "B");
            put("\u1e06", "B");
            put("\u0182", "B");
            put("\u0184", "B");
            put("\u0243", "B");
            put("\u0106", "C");
            put("\u0108", "C");
            put("\u010a", "C");
            put("\u010c", "C");
            put("\u0187", "C");
            put("\u00c7", "C");
            put("\u1e08", "C");
            put("\u023b", "C");
            put("\u1e0a", "D");
            put("\u018a", "D");
            put("\u1e0c", "D");
            put("\u1e0e", "D");
            put("\u1e10", "D");
            put("\u1e12", "D");
            put("\u010e", "D");
            put("\u00d0", "D");
            put("\u0110", "D");
            put("\u0189", "D");
            put("\u018b", "D");
            put("\u00c8", "E");
            put("\u00c9", "E");
            put("\u00ca", "E");
            put("\u1ebc", "E");
            put("\u0112", "E");
            put("\u0114", "E");
            put("\u0116", "E");
            put("\u00cb", "E");
            put("\u1eba", "E");
            put("\u011a", "E");
            put("\u0204", "E");
            put("\u0206", "E");
            put("\u1eb8", "E");
            put("\u0228", "E");
            put("\u0118", "E");
            put("\u1e18", "E");
            put("\u1e1a", "E");
            put("\u1ec0", "E");
            put("\u1ebe", "E");
            put("\u1ec4", "E");
            put("\u1ec2", "E");
            put("\u1e14", "E");
            put("\u1e16", "E");
            put("\u1ec6", "E");
            put("\u1e1c", "E");
            put("\u018e", "E");
            put("\u0246", "E");
            put("\u0190", "E");
            put("\u018f", "E");
            put("\u1e1e", "F");
            put("\u0191", "F");
            put("\u01f4", "G");
            put("\u011c", "G");
            put("\u1e20", "G");
            put("\u011e", "G");
            put("\u0120", "G");
            put("\u01e6", "G");
            put("\u0193", "G");
            put("\u0122", "G");
            put("\u01e4", "G");
            put("\u0124", "H");
            put("\u1e26", "H");
            put("\u021e", "H");
            put("\u1e24", "H");
            put("\u1e28", "H");
            put("\u1e2a", "H");
            put("\u0126", "H");
            put("\u2c67", "H");
            put("\u2c75", "H");
            put("\u01f6", "H");
            put("\u00cc", "I");
            put("\u00cd", "I");
            put("\u00ce", "I");
            put("\u0128", "I");
            put("\u012a", "I");
            put("\u012c", "I");
            put("\u0130", "I");
            put("\u00cf", "I");
            put("\u1ec8", "I");
            put("\u01cf", "I");
            put("\u1eca", "I");
            put("\u012e", "I");
            put("\u0208", "I");
            put("\u020a", "I");
            put("\u1e2c", "I");
            put("\u0197", "I");
            put("\u1e2e", "I");
            put("\u0132", "J");
            put("\u0134", "J");
            put("\u0248", "J");
            put("\u1e30", "K");
            put("\u01e8", "K");
            put("\u1e34", "K");
            put("\u0198", "K");
            put("\u1e32", "K");
            put("\u0136", "K");
            put("\u2c69", "K");
            put("\u0139", "L");
            put("\u1e3a", "L");
            put("\u1e36", "L");
            put("\u013b", "L");
            put("\u1e3c", "L");
            put("\u013d", "L");
            put("\u013f", "L");
            put("\u0141", "L");
            put("\u1e38", "L");
            put("\u023d", "L");
            put("\u2c60", "L");
            put("\u2c62", "L");
            put("\u1e3e", "M");
            put("\u1e40", "M");
            put("\u1e42", "M");
            put("\u2c6e", "M");
            put("\u019c", "M");
            put("\u01f8", "N");
            put("\u0143", "N");
            put("\u00d1", "N");
            put("\u1e44", "N");
            put("\u0147", "N");
            put("\u014a", "N");
            put("\u019d", "N");
            put("\u1e46", "N");
            put("\u0145", "N");
            put("\u1e4a", "N");
            put("\u1e48", "N");
            put("\u0220", "N");
            put("\u00d2", "O");
            put("\u00d3", "O");
            put("\u00d4", "O");
            put("\u00d5", "O");
            put("\u014c", "O");
            put("\u014e", "O");
            put("\u022e", "O");
            put("\u00d6", "O");
            put("\u1ece", "O");
            put("\u0150", "O");
            put("\u01d1", "O");
            put("\u020c", "O");
            put("\u020e", "O");
            put("\u01a0", "O");
            put("\u01ea", "O");
            put("\u1ecc", "O");
            put("\u019f", "O");
            put("\u00d8", "O");
            put("\u1ed2", "O");
            put("\u1ed0", "O");
            put("\u1ed6", "O");
            put("\u1ed4", "O");
            put("\u0230", "O");
            put("\u022a", "O");
            put("\u022c", "O");
            put("\u1e4c", "O");
            put("\u1e50", "O");
            put("\u1e52", "O");
            put("\u1edc", "O");
            put("\u1eda", "O");
            put("\u1ee0", "O");
            put("\u1ede", "O");
            put("\u1ee2", "O");
            put("\u01ec", "O");
            put("\u1ed8", "O");
            put("\u01fe", "O");
            put("\u0186", "O");
            put("\u0152", "O");
            put("\u01a2", "O");
            put("\u1e54", "P");
            put("\u1e56", "P");
            put("\u01a4", "P");
            put("\u2c63", "P");
            put("\u024a", "P");
            put("\u0154", "R");
            put("\u1e58", "R");
            put("\u0158", "R");
            put("\u0210", "R");
            put("\u0212", "R");
            put("\u1e5a", "R");
            put("\u0156", "R");
            put("\u1e5e", "R");
            put("\u1e5c", "R");
            put("\u01a6", "R");
            put("\u024c", "R");
            put("\u2c64", "R");
            put("\u015a", "S");
            put("\u015c", "S");
            put("\u1e60", "S");
            put("\u0160", "S");
            put("\u1e62", "S");
            put("\u0218", "S");
            put("\u015e", "S");
            put("\u2c7e", "S");
            put("\u1e64", "S");
            put("\u1e66", "S");
            put("\u1e68", "S");
            put("\u01a7", "S");
            put("\u1e6a", "T");
            put("\u0164", "T");
            put("\u01ac", "T");
            put("\u01ae", "T");
            put("\u1e6c", "T");
            put("\u021a", "T");
            put("\u0162", "T");
            put("\u1e70", "T");
            put("\u1e6e", "T");
            put("\u0166", "T");
            put("\u023e", "T");
            put("\u00d9", "U");
            put("\u00da", "U");
            put("\u00db", "U");
            put("\u0168", "U");
            put("\u016a", "U");
            put("\u016c", "U");
            put("\u00dc", "U");
            put("\u1ee6", "U");
            put("\u016e", "U");
            put("\u0170", "U");
            put("\u01d3", "U");
            put("\u0214", "U");
            put("\u0216", "U");
            put("\u01af", "U");
            put("\u1ee4", "U");
            put("\u1e72", "U");
            put("\u0172", "U");
            put("\u1e76", "U");
            put("\u1e74", "U");
            put("\u1e78", "U");
            put("\u1e7a", "U");
            put("\u01db", "U");
            put("\u01d7", "U");
            put("\u01d5", "U");
            put("\u01d9", "U");
            put("\u1eea", "U");
            put("\u1ee8", "U");
            put("\u1eee", "U");
            put("\u1eec", "U");
            put("\u1ef0", "U");
            put("\u0244", "U");
            put("\u1e7c", "V");
            put("\u1e7e", "V");
            put("\u01b2", "V");
            put("\u0245", "V");
            put("\u1e80", "W");
            put("\u1e82", "W");
            put("\u0174", "W");
            put("\u1e86", "W");
            put("\u1e84", "W");
            put("\u1e88", "W");
            put("\u2c72", "W");
            put("\u1e8a", "X");
            put("\u1e8c", "X");
            put("\u1ef2", "Y");
            put("\u00dd", "Y");
            put("\u0176", "Y");
            put("\u1ef8", "Y");
            put("\u0232", "Y");
            put("\u1e8e", "Y");
            put("\u0178", "Y");
            put("\u1ef6", "Y");
            put("\u01b3", "Y");
            put("\u1ef4", "Y");
            put("\u024e", "Y");
            put("\u0179", "Z");
            put("\u1e90", "Z");
            put("\u017b", "Z");
            put("\u017d", "Z");
            put("\u0224", "Z");
            put("\u1e92", "Z");
            put("\u1e94", "Z");
            put("\u01b5", "Z");
            put("\u2c7f", "Z");
            put("\u2c6b", "Z");
            put("\u03ac", "\u03b1");
            put("\u03ad", "\u03b5");
            put("\u03af", "\u03b9");
            put("\u03cc", "\u03bf");
            put("\u03cd", "\u03c5");
            put("\u03ce", "\u03c9");
            put("\u03ae", "\u03b7");
            put("\u0390", "\u03b9");
            put("\u03ca", "\u03b9");
            put("\u03b0", "\u03c5");
            put("\u03cb", "\u03c5");
        }
    }


    /**
     * Deletes each of the seven listed characters by mapping it to the empty string. replace
     * applies this table to every result, whatever the preferences say.
     */
    private static class MainReplacer extends HashMap<String, String> {
        MainReplacer(){
            put("\u200e", "");
            put("\u200f", "");
            put("\u202a", "");
            put("\u202b", "");
            put("\u202c", "");
            put("\u202d", "");
            put("\u202e", "");

        }
    }




    /**
     * Keys are alias strings in the ":name:" form produced by EmojiParser.parseToAliases, and
     * values are plain emoticons. Several aliases share one emoticon, so this mapping cannot be
     * reversed. Aliases missing from the table stay as text.
     */
    private static class EmojiAsciiReplacer extends HashMap<String, String> {
        EmojiAsciiReplacer(){
            put(":smile:", ":-)");
            put(":smiley:", ":-)");
            put(":grin:", "X-D");
            put(":satisfied:", "X-D");
            put(":laughing:", "X-D");
            put(":grinning:", ":-D");
            put(":sweat_smile:", ":-D");
            put(":joy:", ":'-D");
            put(":blush:", "X-)");
            put(":wink:", ";-)");
            put(":stuck_out_tongue_winking_eye:", ";-P");
            put(":stuck_out_tongue:", ":-P");
            put(":stuck_out_tongue_closed_eyes:", "X-P");
            put(":flushed:", "8-|");
            put(":tired_face:", "X-(");
            put(":persevere:", "X-(");
            put(":kissing:", ":-*");
            put(":kissing_heart:",":-*");
            put(":kissing_closed_eyes:", "X-*");
            put(":kissing_smiling_eyes:", "X-*");
            put(":scream:", "8-O");
            put(":disappointed:", ":-(");
            put(":cry:", ":'-(");
            put(":disappointed_relieved:", ":'-(");
            put(":sob:", "X'-(");
            put(":angry:", ">:-(");
            put(":rage:", ">:-(");
            put(":sunglasses:", "B-)");
            put(":worried:", ":-(");
            put(":weary:",  "X-(");
            put(":confounded:", "X-(");
            put(":neutral_face:",":-|");
            put(":unamused:", ":-/");
            put(":confused:", ":-/");
            put(":open_mouth:", ":-O");
            put(":dizzy_face:", "X-O");
            put(":frowning:", "8-(");
            put(":slightly_smiling:",":-)");
        }
    }
}
