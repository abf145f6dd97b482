/*
 * Declares the SharedPreferences file name, the storage keys, the JSON field names for per-app
 * entries, and the fallback default values. Prefs implements this interface to use them without
 * qualification. Changing a key string leaves values stored under the old key unread.
 */
package com.pellavio.notificationbridge.parts;

public interface PrefsInterface {


    /**
     * Separates the items of stored string lists; each item is followed by one, the last included.
     */
    String LIST_DELIMETER = "\n";

    String SERVICE_ENABLE = "service_enable";
    String ON_SCREEN_ON = "screen_on";
    String MACADDR = "macaddr";
    String STRING_REPLACER = "string_replacer";
    /**
     * The device id is stored under the key "type".
     */
    String DEVICE_ID = "type";
    String STYLE = "style";
    String MSG_TITLE = "msg_title";
    String MSG_TEXT = "msg_text";
    String MSG_ICON = "msg_icon";
    String RTL_SUPPORT = "rtl_support";
    String RTL_CONTEXTUAL_SUPPORT = "rtl_contextual_support";
    String RTL_LINE_MAX_SIZE = "rtl_line_max_size";
    String FILTER = "filter";
    String FIRST_RUN = "first_run";
    String NOTIFICATION = "notification";
    /**
     * Donation flag key read by isAdsDisabled through Prefs.
     */
    String DONATED = "donated2";
    String APPS = "apps";
    String REPLACE_CHARS_LIST = "replacement_list";
    String IGNORING_LIST = "ignoring_list";
    String IGNORING_T_LIST = "ignoring_t_list";
    String TEXT_CUT = "text_cut";
    String RESTORE_LANG = "restore_lang";
    String PP = "pp"; // privacy_policy
    String NPA = "npa";

    String DND_ENABLE = "dnd_enable";
    String DND_FROM = "dnd_from";
    String DND_TO = "dnd_to";

    /**
     * Field names inside each element of the JSON array stored under APPS.
     */
    String JSON_PKG = "pkg";
    String JSON_NANE = "name";
    String JSON_ICON = "icon";
    String JSON_STYLE = "appstyle";
    String JSON_ONGOING = "flag_ongoing";
    String JSON_NOBIGTEXT = "no_bigtext";
    String JSON_GROUP = "flag_group";
    String JSON_DISPAPP = "flag_dispapp";

    /**
     * Name of the SharedPreferences file that Prefs opens.
     */
    String PREFS_STRING = "notybridg";
    String AD_COUNT = "ad_count";

    String MAC = "00:00:00:00:00:00";
    /**
     * Fallback defaults used by the one-argument getters in Prefs.
     */
    String STRING = null;
    int INT = 0;
    boolean BOOL = false;

}
