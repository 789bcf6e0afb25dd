// Stand-in for the Play in-app billing helper (there is no Play store here): only the members the app calls.
package com.zenmeza.hallo.iabutil;

import java.util.HashMap;
import java.util.Map;

/** The purchases owned, by SKU; the stand-in store never holds any. */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
