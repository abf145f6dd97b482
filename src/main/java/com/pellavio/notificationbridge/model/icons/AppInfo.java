/*
 * Holds one app's display settings in public mutable fields: package, name, icon, style, three
 * flags and a display value. Each field is copied unchanged, without checks, from the constructor
 * argument of the same name.
 */
package com.pellavio.notificationbridge.model.icons;

public class AppInfo {
    public String pkg;
    public String name;
    public int icon;
    public int style;
    public boolean onGoing;
    public boolean noBigText;
    public boolean groupEnabled;
    public int dispApp;

    public AppInfo(String pkg, String name, int icon, int style, boolean onGoing, boolean noBigText, boolean groupEnabled, int dispApp) {
        this.pkg = pkg;
        this.name = name;
        this.icon = icon;
        this.style = style;
        this.onGoing = onGoing;
        this.noBigText = noBigText;
        this.groupEnabled = groupEnabled;
        this.dispApp = dispApp;
    }
}
