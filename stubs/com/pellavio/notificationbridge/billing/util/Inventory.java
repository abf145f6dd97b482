// Billing service stand-in (in-app billing helper): see IabHelper.
package com.pellavio.notificationbridge.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory(Iterable<Purchase> owned) {
        for (Purchase p : owned) {
            purchases.put(p.getSku(), p);
        }
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
