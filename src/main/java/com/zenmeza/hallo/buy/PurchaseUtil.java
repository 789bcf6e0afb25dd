/*
 * Holds the constants and lookups for six card-pack products: Play SKUs, a matching key for each,
 * integer type codes and two Base64 key halves. getSkuPremium maps a type code to its SKU, and
 * getSkuKey maps a SKU to the key that BuyActivity hashes with uKey. getIabValid gives the order's
 * valid flag. Both lookups return an empty string for unmatched input.
 */
package com.zenmeza.hallo.buy;

public class PurchaseUtil {

    /**
     * When true, getIabValid returns "0" instead of "1".
     */
    public static final boolean IAB_DEBUG = false;

    public static final String SKU_PREMIUM50 = "com.hallo.cards50";
    public static final String SKU_PREMIUM100 = "com.hallo.cards100";
    public static final String SKU_PREMIUM200 = "com.hallo.cards200";
    public static final String SKU_PREMIUM300 = "com.hallo.cards300";
    public static final String SKU_PREMIUM400 = "com.hallo.cards400";
    public static final String SKU_PREMIUM500 = "com.hallo.cards500";

    /**
     * getSkuKey pairs each key with the SKU of the same number, and the value becomes part of the
     * hashed order check.
     */
    public static final String SKU_KEY50 = "SKU_KEY50_PLACEHOLDER";
    public static final String SKU_KEY100 = "SKU_KEY100_PLACEHOLDER";
    public static final String SKU_KEY200 = "SKU_KEY200_PLACEHOLDER";
    public static final String SKU_KEY300 = "SKU_KEY300_PLACEHOLDER";
    public static final String SKU_KEY400 = "SKU_KEY400_PLACEHOLDER";
    public static final String SKU_KEY500 = "SKU_KEY500_PLACEHOLDER";

    /**
     * The order matches the SKU_TYPE codes, so SKU_PREMIUMS[type] equals getSkuPremium(type) for
     * types 0 to 5.
     */
    public static final String[] SKU_PREMIUMS = {
            SKU_PREMIUM50,
            SKU_PREMIUM100,
            SKU_PREMIUM200,
            SKU_PREMIUM300,
            SKU_PREMIUM400,
            SKU_PREMIUM500};

    public static final int SKU_TYPE50 = 0;
    public static final int SKU_TYPE100 = 1;
    public static final int SKU_TYPE200 = 2;
    public static final int SKU_TYPE300 = 3;
    public static final int SKU_TYPE400 = 4;
    public static final int SKU_TYPE500 = 5;

    /**
     * BuyActivity checks that the second half contains a fixed fragment before it starts billing.
     */
    public static final String base64EncodedPublicKeyFirst = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA";
    public static final String base64EncodedPublicKeySecond = "i775edPoUjeagTxYvBrpqrehvfLcGJuMrDM5KZ4/tw6e+8/shjlnnDutpu0r0rAw2GDdp0rVMtLfcUlafQ+QI7v95+/CeN8kHpcoKtGpny58FBc2t/LvL3NNZ1BuaclUcSMFvbn1K6qZ7Ku2K8m3SZxwx7GAXh+GrcUUFII6VcVNpTaaUo4iSbdT2HYhpkAjN4RBLZc+tlDqxSiSg2mwOKyGkwmPqIeLKM8BGzAeBl76GUf76Ughmb8KSdL/n0kv1q0XgH6m3B7cO4VuSSy4+BHY69oCrlFvnRJ2KF2aMLqjA83Hcdg5k0Qdj/+fjJIQ4AKHf8yT05jePfUeqwQwIDAQAB";

    public static String getIabValid() {
        return !IAB_DEBUG ? "1" : "0";
    }

    /**
     * Types outside 0 to 5 fall through every case and return an empty string.
     */
    public static String getSkuPremium(int type) {
        String sku_premium = "";
        switch (type) {
            case SKU_TYPE50:
                sku_premium = SKU_PREMIUM50;
                break;
            case SKU_TYPE100:
                sku_premium = SKU_PREMIUM100;
                break;
            case SKU_TYPE200:
                sku_premium = SKU_PREMIUM200;
                break;
            case SKU_TYPE300:
                sku_premium = SKU_PREMIUM300;
                break;
            case SKU_TYPE400:
                sku_premium = SKU_PREMIUM400;
                break;
            case SKU_TYPE500:
                sku_premium = SKU_PREMIUM500;
                break;
        }
        return sku_premium;
    }

    /**
     * A switch on a String compares with equals, so a null SKU throws NullPointerException and an
     * unknown SKU returns an empty string.
     */
    public static String getSkuKey(String SKU) {
        String sku_key = "";
        switch (SKU) {
            case SKU_PREMIUM50:
                sku_key = SKU_KEY50;
                break;
            case SKU_PREMIUM100:
                sku_key = SKU_KEY100;
                break;
            case SKU_PREMIUM200:
                sku_key = SKU_KEY200;
                break;
            case SKU_PREMIUM300:
                sku_key = SKU_KEY300;
                break;
            case SKU_PREMIUM400:
                sku_key = SKU_KEY400;
                break;
            case SKU_PREMIUM500:
                sku_key = SKU_KEY500;
                break;
        }

        return sku_key;
    }
}
