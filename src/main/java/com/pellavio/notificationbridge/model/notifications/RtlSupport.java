/*
 * Right-to-left settings: enable and contextual flags, plus a maximum line size that stays 18
 * unless the three-argument constructor sets it. Noty reads enable to skip splitting titles at a
 * colon.
 */
package com.pellavio.notificationbridge.model.notifications;

public class RtlSupport {

    public static final int MAX_LINE_SIZE_DEF = 18;

    public boolean enable;
    public boolean contextualSupport;
    public int maxLineSize = MAX_LINE_SIZE_DEF;

    public RtlSupport(boolean enable, boolean contextualSupport) {
        this.enable = enable;
        this.contextualSupport = contextualSupport;
    }

    public RtlSupport(boolean enable, boolean contextualSupport, int maxLineSize) {
        this.enable = enable;
        this.contextualSupport = contextualSupport;
        this.maxLineSize = maxLineSize;
    }

}
