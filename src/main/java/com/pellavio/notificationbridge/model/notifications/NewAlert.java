/*
 * Builds the byte payload for one alert sent to the device. The constructor encodes the three
 * strings at once into a zero-separated message trimmed to byte budgets from Prefs, and keeps the
 * category, icon byte, device id and hash. getAlertMessage later puts the category and count in
 * front, adds the icon byte for one category only, and appends two closing zero bytes.
 */
package com.pellavio.notificationbridge.model.notifications;

import android.text.TextUtils;

import com.pellavio.notificationbridge.ble.BLETypeConversions;
import com.pellavio.notificationbridge.ble.DeviceType;
import com.pellavio.notificationbridge.model.icons.AlertCategory;
import com.pellavio.notificationbridge.parts.Prefs;
import com.pellavio.notificationbridge.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class NewAlert {
    private AlertCategory category;
    private int numAlerts;
    private byte customIcon;
    private int devId;
    private byte[] messageBytes;
    private String notyHash;

    public NewAlert(AlertCategory category, int numAlerts, String payload, String bodyToCut, String subject, byte customIcon, int devId, String hash, int cutLimit) {
        // When cutLimit is positive, StringUtils.truncate shortens the body before byte budgeting.
        // Zero or less passes the body through unchanged.
        messageBytes = getMessage(payload, cutLimit > 0 ? StringUtils.truncate(bodyToCut, cutLimit) : bodyToCut, subject);
        this.category = category;
        this.numAlerts = numAlerts;
        this.customIcon = customIcon;
        this.devId = devId;
        this.notyHash = hash;
    }

    public String getHash() {
        return notyHash;
    }

    public byte[] getAlertMessage() {
        // The device-specific length is only the starting capacity, and the stream grows past it
        // if needed.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(DeviceType.getLenght(devId));
        stream.write(BLETypeConversions.fromUint8(category.getId()));
        stream.write(BLETypeConversions.fromUint8(numAlerts));
        // Only this category carries the custom icon byte, so other categories get a header one
        // byte shorter.
        if (category == AlertCategory.CustomHuami)
            stream.write(BLETypeConversions.fromUint8(customIcon));
        try {
            stream.write(messageBytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // These two zero bytes follow the three terminators that messageBytes already ends with.
        stream.write(0);
        stream.write(0);
        return stream.toByteArray();
    }

    /**
     * Writes word, text and subject in that order, each followed by one zero byte, so a null or
     * empty part still leaves its terminator. Byte lengths come from getBytes with the platform
     * default charset.
     */
    private static byte[] getMessage(String word, String text, String subj) {

        // Поле Subject максимум 30 байт
        // Поле Message максимум 240 байт

        int subjLen = (subj == null || subj.isEmpty()) ? 0 : subj.getBytes().length;
        // The subject may use up to TITLE_MAX bytes and the word up to MESSAGE_MAX minus the
        // subject. The text then gets MESSAGE_MAX minus the word's final size. For example, a
        // 50-byte word that fits leaves MESSAGE_MAX minus 50 for the text.
        if (subjLen > Prefs.TITLE_MAX) subjLen = Prefs.TITLE_MAX;
        int wordLen = Prefs.MESSAGE_MAX - subjLen;

        int messageLen = (word == null || word.isEmpty()) ? 0 : word.getBytes().length;
        if (messageLen <= wordLen) wordLen = messageLen;
        int textLen = Prefs.MESSAGE_MAX - wordLen;

        messageLen = (text == null || text.isEmpty()) ? 0 : text.getBytes().length;
        if (messageLen <= textLen) textLen = messageLen;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        if (word != null && !word.isEmpty()) {
            String word244 = cut(word, wordLen);
            if (word244 != null && !word244.isEmpty())
                stream.write(word244.getBytes(), 0, word244.getBytes().length);
        }
        stream.write(0);

        if (text != null && !text.isEmpty()) {
            String text244 = cut(text, textLen);
            if (text244 != null && !text244.isEmpty())
                stream.write(text244.getBytes(), 0, text244.getBytes().length);
        }
        stream.write(0);

        if (subj != null && !subj.isEmpty()) {
            String subj30 = cut(subj, subjLen);
            if (subj30 != null && !subj30.isEmpty())
                stream.write(subj30.getBytes(), 0, subj30.getBytes().length);
        }
        stream.write(0);

        return stream.toByteArray();
    }

    /**
     * Returns the whole text if it already fits. Otherwise it returns the longest character prefix
     * whose byte length fits the limit, or null for empty text or a limit of zero or less. With
     * UTF-8 and limit 5, "abcdéf" first exceeds the limit at "abcdé" (6 bytes), so "abcd" is
     * returned.
     */
    private static String cut(String text, int limit) {
        if (!TextUtils.isEmpty(text) && limit > 0) {

            int bytesLen = text.getBytes().length;
            if (bytesLen <= limit) {
                return text;
            }

            int txtLen = text.length();
            for (int i = 0; i <= txtLen; i++) {
                String part = text.substring(0, i);
                bytesLen = part.getBytes().length;
                if (bytesLen > limit) {
                    if (i != 0) {
                        part = text.substring(0, i - 1);
                        return part;
                    }
                    return part;
                } else if (bytesLen == limit) {
                    return part;
                }
            }
        }

        return null;
    }
}
