// Billing service stand-in (in-app billing helper): see IabHelper.
package com.pellavio.notificationbridge.billing.util;

/**
 * An owned item and the developer payload it was bought with.
 */
public class Purchase {
    private final String sku;
    private final String developerPayload;

    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}
