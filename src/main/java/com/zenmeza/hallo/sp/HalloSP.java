package com.zenmeza.hallo.sp;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenmeza.hallo.util.HalloUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The app's stored state, in one preferences file. Lists are kept as the raw JSON the gateway
 * sent; the counts and user-info values are read from them.
 */
public class HalloSP {

    private static final String FILE = "hallo";

    private static final String TOKEN = "token";
    private static final String TYPE = "type";
    private static final String EUID = "euid";
    private static final String EMAIL = "email";
    private static final String USER_INFO = "user_info";
    private static final String CATEGORY = "category";
    private static final String ALL_CARDS = "all_cards";
    private static final String ALL_LBS_CARDS = "all_lbs_cards";
    private static final String ALL_MY_CARDS = "all_my_cards";
    private static final String IDENTIFICATION_CARDS = "identification_cards";
    private static final String IDENTIFICATION_MY_CARDS = "identification_my_cards";
    private static final String EXCHANGE_QRCODE = "exchange_qrcode";
    private static final String IS_CHANGE = "is_change";
    private static final String SHOW_EXPLAIN = "show_explain";
    private static final String SHOW_INDEX_EXPLAIN = "show_index_explain";

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static String get(Context ctx, String key) {
        return sp(ctx).getString(key, "");
    }

    private static void put(Context ctx, String key, String value) {
        sp(ctx).edit().putString(key, value).apply();
    }

    /** Drops the session and every stored list; the shown-once flags stay. */
    public static void clearSession(Context ctx) {
        SharedPreferences.Editor editor = sp(ctx).edit();
        for (String key : new String[]{TOKEN, TYPE, EUID, EMAIL, USER_INFO, CATEGORY, ALL_CARDS, ALL_LBS_CARDS,
                ALL_MY_CARDS, IDENTIFICATION_CARDS, IDENTIFICATION_MY_CARDS, EXCHANGE_QRCODE, IS_CHANGE}) {
            editor.remove(key);
        }
        editor.apply();
    }

    /** "1" Traditional Chinese (zh-TW, zh-HK), "2" Simplified Chinese (zh-CN, zh-SG), else "3" English. */
    public static String getLang(Context ctx) {
        Locale locale = Locale.getDefault();
        if (locale.getLanguage().equals("zh")) {
            String country = locale.getCountry();
            if (country.equals("TW") || country.equals("HK")) {
                return "1";
            }
            if (country.equals("CN") || country.equals("SG")) {
                return "2";
            }
        }
        return "3";
    }

    public static String getToken(Context ctx) {
        return get(ctx, TOKEN);
    }

    public static void setToken(Context ctx, String token) {
        put(ctx, TOKEN, token);
    }

    public static boolean isLogin(Context ctx) {
        return !getToken(ctx).equals("");
    }

    public static void setType(Context ctx, String type) {
        put(ctx, TYPE, type);
    }

    public static boolean isOfficialMember(Context ctx) {
        return get(ctx, TYPE).equals("1");
    }

    public static String getEuid(Context ctx) {
        return get(ctx, EUID);
    }

    public static void setEuid(Context ctx, String euid) {
        put(ctx, EUID, euid);
    }

    public static String getEmail(Context ctx) {
        return get(ctx, EMAIL);
    }

    public static void setEmail(Context ctx, String email) {
        put(ctx, EMAIL, email);
    }

    public static String getUserInfo(Context ctx) {
        return get(ctx, USER_INFO);
    }

    public static void setUserInfo(Context ctx, String json) {
        put(ctx, USER_INFO, json);
    }

    private static String userInfo(Context ctx, String key) {
        try {
            return new JSONObject(getUserInfo(ctx)).optString(key, "0");
        } catch (JSONException e) {
            return "0";
        }
    }

    public static String getMaxUserCount(Context ctx) {
        return userInfo(ctx, "maxcount");
    }

    public static String getUsedCardsCount(Context ctx) {
        return userInfo(ctx, "usedcount");
    }

    public static int getMyCardMax(Context ctx) {
        return HalloUtil.string2int(userInfo(ctx, "mycardmax"));
    }

    public static int getFBBinding(Context ctx) {
        return HalloUtil.string2int(userInfo(ctx, "fbbinding"));
    }

    public static String getCategory(Context ctx) {
        String category = get(ctx, CATEGORY);
        return category.equals("") ? "[]" : category;
    }

    public static void setCategory(Context ctx, String jsonArray) {
        put(ctx, CATEGORY, jsonArray);
    }

    public static String getAllCardsList(Context ctx) {
        return get(ctx, ALL_CARDS);
    }

    public static void setAllCardsList(Context ctx, String raw) {
        put(ctx, ALL_CARDS, raw);
    }

    public static boolean isAllCard(Context ctx) {
        return data(getAllCardsList(ctx)) != null;
    }

    public static int getAllCardsCount(Context ctx) {
        return count(data(getAllCardsList(ctx)));
    }

    public static String getAllLbsCardsList(Context ctx) {
        return get(ctx, ALL_LBS_CARDS);
    }

    public static void setAllLbsCardsList(Context ctx, String raw) {
        put(ctx, ALL_LBS_CARDS, raw);
    }

    public static boolean isAllLbsCard(Context ctx) {
        return data(getAllLbsCardsList(ctx)) != null;
    }

    public static String getAllMyCardsList(Context ctx) {
        return get(ctx, ALL_MY_CARDS);
    }

    public static void setAllMyCardsList(Context ctx, String raw) {
        put(ctx, ALL_MY_CARDS, raw);
    }

    public static boolean isAllMyCards(Context ctx) {
        return data(getAllMyCardsList(ctx)) != null;
    }

    public static int getAllMyCardsCount(Context ctx) {
        return count(data(getAllMyCardsList(ctx)));
    }

    /** Own cards other than company cards (type "1" building, "2" organisation). */
    public static int getAllMyCardsExceptCompanyCount(Context ctx) {
        JSONArray cards = data(getAllMyCardsList(ctx));
        int n = 0;
        for (int i = 0; cards != null && i < cards.length(); i++) {
            String type = cards.optJSONObject(i).optString("type");
            if (!type.equals("1") && !type.equals("2")) {
                n++;
            }
        }
        return n;
    }

    public static String getFirstMyCid(Context ctx) {
        JSONArray cards = data(getAllMyCardsList(ctx));
        return cards == null || cards.length() == 0 ? "" : cards.optJSONObject(0).optString("cid");
    }

    /** The own card with that cid as a JSON object, "{}" when there is none. */
    public static String getMyCardJson(Context ctx, String cid) {
        JSONArray cards = data(getAllMyCardsList(ctx));
        for (int i = 0; cards != null && i < cards.length(); i++) {
            if (cards.optJSONObject(i).optString("cid").equals(cid)) {
                return cards.optJSONObject(i).toString();
            }
        }
        return "{}";
    }

    public static void setIdentificationCards(Context ctx, String jsonArray) {
        put(ctx, IDENTIFICATION_CARDS, jsonArray);
    }

    public static int getIdentificationCardsCount(Context ctx) {
        return count(array(get(ctx, IDENTIFICATION_CARDS)));
    }

    public static void setIdentificationMyCards(Context ctx, String jsonArray) {
        put(ctx, IDENTIFICATION_MY_CARDS, jsonArray);
    }

    public static String getIdentificationMyCardsCount(Context ctx) {
        return String.valueOf(count(array(get(ctx, IDENTIFICATION_MY_CARDS))));
    }

    public static String getExchangeQrcodeList(Context ctx) {
        return get(ctx, EXCHANGE_QRCODE);
    }

    public static void setExchangeQrcodeList(Context ctx, String jsonArray) {
        put(ctx, EXCHANGE_QRCODE, jsonArray);
    }

    public static boolean isChange(Context ctx) {
        return sp(ctx).getBoolean(IS_CHANGE, false);
    }

    public static void setIsChange(Context ctx, boolean isChange) {
        sp(ctx).edit().putBoolean(IS_CHANGE, isChange).apply();
    }

    public static boolean isShowExplain(Context ctx) {
        return sp(ctx).getBoolean(SHOW_EXPLAIN, true);
    }

    public static void setIsShowExplain(Context ctx, boolean show) {
        sp(ctx).edit().putBoolean(SHOW_EXPLAIN, show).apply();
    }

    public static boolean isShowIndexExplain(Context ctx) {
        return sp(ctx).getBoolean(SHOW_INDEX_EXPLAIN, true);
    }

    public static void setIsShowIndexExplain(Context ctx, boolean show) {
        sp(ctx).edit().putBoolean(SHOW_INDEX_EXPLAIN, show).apply();
    }

    /** The "data" array of a stored reply, or null when nothing valid is stored. */
    private static JSONArray data(String raw) {
        try {
            return new JSONObject(raw).getJSONArray("data");
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONArray array(String raw) {
        try {
            return new JSONArray(raw);
        } catch (JSONException e) {
            return null;
        }
    }

    private static int count(JSONArray array) {
        return array == null ? 0 : array.length();
    }
}
