/*
 * Normalizes one captured notification and turns it into a NewAlert. Either constructor sets isRtl
 * first, cleans title and text through initFields, copies the other values, then lets fixCategory
 * pick SMS or Email for those icons. getNewAlert uses the style and whether the device is a band
 * to decide which strings go to subject, payload and body. getHash digests package, cleaned title,
 * raw text and time, and UsedNoty keeps that hash.
 */
package com.pellavio.notificationbridge.model.notifications;

import com.pellavio.notificationbridge.ble.DeviceType;
import com.pellavio.notificationbridge.model.icons.AlertCategory;
import com.pellavio.notificationbridge.model.icons.BipIcon;
import com.pellavio.notificationbridge.parts.Prefs;
import com.pellavio.notificationbridge.util.StringUtils;

public class Noty {

    // Настройки
    private int devId;
    /**
     * When true, getNewAlert asks DeviceType for a cut length; otherwise it passes 0, which leaves
     * the body uncut.
     */
    private boolean textCut;
    private boolean isRtl = false;

    private long time;
    private String pkg = "";         // Имя пакета
    private String name = "";        // Имя приложения
    private String ticker = "";      // Тикер
    private String title = "";       // Первый текст
    /**
     * titleOrig and textOrig keep the raw title and text from before initFields reshapes them, and
     * textOrig feeds the hash.
     */
    private String titleOrig = "";
    private String text = "";        // Второй текст
    private String textOrig = "";
    private String convTitle = "";
    private String bigText = "";     // Большой текст
    private BipIcon type;            // Иконка
    private int style;               // Стиль
    private AlertCategory alertCategory = AlertCategory.CustomHuami;

    public Noty(String app,
                String title, String text,
                String bigText, BipIcon icon,
                int style, Prefs prefs) {
        // initFields reads isRtl, so it is set first.
        this.isRtl = prefs.rtlSupport.enable;
        this.initFields(title, text, bigText, "");
        this.name = app;
        this.type = icon;
        this.style = style;

        this.devId = prefs.deviceId;
        this.textCut = prefs.textCut;

        // Must come after type is set, because it reads type.
        fixCategory();
    }

    /**
     * Also fills pkg, ticker and time. The first constructor leaves these as empty strings and 0,
     * so its hashes vary only with title and raw text.
     */
    public Noty(String pkg, String app, String title, String text, String bigText,
                String ticker, String convTitle, int style, int icon, long time, Prefs prefs) {
        this.isRtl = prefs.rtlSupport.enable;
        this.initFields(title, text, bigText, convTitle);

        this.time = time;
        this.pkg = pkg;
        this.name = app;
        this.ticker = ticker;
        this.style = style;

        this.devId = prefs.deviceId;
        this.type = BipIcon.get(icon);
        this.textCut = prefs.textCut;

        fixCategory();
    }

    public NewAlert getNewAlert() {
        String payload;
        String bodyToCut; //cut
        String subject;

        // Выбор стиля в соответсвии с настройками
        boolean isBand = DeviceType.isBraclet(devId);

        // A band gets the header in subject. Other devices get an empty subject and the header in
        // payload. For example, STYLE_2 with title "Team" and text "hi" sends a band the app name
        // as subject, "Team" as payload and " hi" as body, and sends other devices the app name as
        // payload and "Team: hi" as body.
        switch (this.style) {
            case Style.STYLE_1:
                subject = isBand ? title : "";
                payload = isBand ? "" : title;
                bodyToCut = text;
                break;
            case Style.STYLE_2:
                subject = isBand ? name : "";
                payload = isBand ? title : name;
                bodyToCut = isBand ? " " + text : title + ": " + text;
                break;
            case Style.STYLE_3:
                subject = isBand ? name : "";
                payload = isBand ? "" : name;
                bodyToCut = text;
                break;
            // The C styles repeat the plain layouts with each string upper-cased.
            case Style.STYLE_1C:
                subject = isBand ? title.toUpperCase() : "";
                payload = isBand ? "" : title.toUpperCase();
                bodyToCut = text.toUpperCase();
                break;
            case Style.STYLE_2C:
                subject = isBand ? name.toUpperCase() : "";
                payload = isBand ? title.toUpperCase() : name.toUpperCase();
                bodyToCut = isBand ? " " + text.toUpperCase() : title.toUpperCase() + ": " + text.toUpperCase();
                break;
            case Style.STYLE_3C:
                subject = isBand ? name.toUpperCase() : "";
                payload = isBand ? "" : name.toUpperCase();
                bodyToCut = text.toUpperCase();
                break;
            // Any other value, including Style.DEFAULT, uses the STYLE_1 layout.
            default:
                subject = isBand ? title : "";
                payload = isBand ? "" : title;
                bodyToCut = text;
                break;
        }

        int len = textCut ? DeviceType.getCutLenght(devId) : 0;

        return new NewAlert(
                alertCategory,
                1,
                payload,
                bodyToCut,
                subject,
                type.id,
                devId,
                getHash(),
                len);
    }

    /**
     * @return Название приложения
     */
    public String getName() {
        return name;
    }

    /**
     * @return Загловк
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return Текст
     */
    public String getText() {
        return text;
    }

    /**
     * @return Иконка
     */
    public BipIcon getType() {
        return type;
    }

    public int getStyle() {
        return style;
    }

    public String getPackage() {
        return pkg;
    }

    public String getHash() {
        // For example, pkg "a.b", title "T", raw text "x" and time 5 digest the string "a.bTx5".
        // Notifications with equal fields therefore give equal hashes.
        return StringUtils.toMd5(pkg + title + textOrig + time);
    }

    @Override
    public String toString() {
        return "pkg: " + pkg + "\n" +
                "app: " + name + "\n" +
                "ticker: " + ticker + "\n" +
                "title: " + title + "\n" +
                "titleOrig: " + titleOrig + "\n" +
                "convTitle: " + convTitle + "\n" +
                "text: " + text + "\n" +
                "textOrig: " + textOrig + "\n" +
                "bigText: " + bigText + "\n" +
                "time: " + time + "\n" +
                "md5: " + getHash() + "\n";
    }

    /**
     * Expects a non-null title and text, since both are searched without null checks. A null
     * bigText becomes empty.
     */
    private void initFields(String title, String text, String bigText, String convTitle) {
        this.textOrig = text;
        this.titleOrig = title;
        this.bigText = bigText != null ? bigText : "";
        this.convTitle = convTitle;

        String fromTitle = null;
        // Only with RTL off is a title of exactly two colon-separated parts split. For example
        // "Team: hello" gives title "Team" and fromTitle "hello", while "a:b:c" stays whole.
        if (!this.isRtl) {
            // Check for sender and message in the title
            // If title contains ':' char - it's likely sender and text
            if (title.contains(":")) {
                String[] details = title.split(":");
                if (details.length == 2) {
                    fromTitle = details[1].trim();
                    this.title = details[0].trim();
                    // If the title already contains the second part - skip it
                    if (this.title.contains(fromTitle))
                        fromTitle = null;
                } else {
                    this.title = title;
                }
            } else {
                this.title = title;
            }
        } else {
            this.title = title;
        }

        // Если большой текст не пустой
        if (bigText != null && !bigText.isEmpty()) {
            // Если большой текст содержит в себе основной текст
            if (bigText.contains(text)) {
                // The big text replaces the text when it already includes it, and is otherwise
                // appended on a new line.
                text = bigText;
            } else {
                text = text + "\n" + bigText;
            }
        }

        // Если основной текст начинается с заголовка
        if (text.startsWith(this.title)) {
            // Drops a leading copy of the cleaned title. A colon right after the title goes too,
            // along with the spaces around the rest, so "Team: hi" becomes "hi".
            text = text.substring(this.title.length());
            if (text.startsWith(":")) {
                text = text.substring(1).trim();
            }
        }

        // If there was sender and text - extract it
        if (fromTitle != null && !fromTitle.isEmpty()) {
            // Puts the part split from the title back in front of the text unless the text already
            // starts with it. With fromTitle "hello", text "new" becomes "hello: new".
            if (text.startsWith(fromTitle)) {
                this.text = text;
            } else {
                this.text = fromTitle + ": " + text;
            }
        } else {
            this.text = text;
        }
    }

    /**
     * Only MESSAGE and EMAIL change the category. Every other type stays CustomHuami, the one
     * category that carries the icon byte.
     */
    private void fixCategory() {
        // В зависимости от типа SMS, Email
        if (type == BipIcon.MESSAGE) {
            alertCategory = AlertCategory.SMS;
        } else if (type == BipIcon.EMAIL) {
            alertCategory = AlertCategory.Email;
        }
    }
}
