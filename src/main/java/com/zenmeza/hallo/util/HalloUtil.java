package com.zenmeza.hallo.util;

import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Patterns;
import android.view.View;

import com.zenmeza.hallo.R;
import com.zenmeza.hallo.sp.HalloSP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

public class HalloUtil {

    private static final String TAG = "Hallo";

    public static void Log(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void cancelTask(AsyncTask<?, ?, ?> task) {
        if (task != null) {
            task.cancel(true);
        }
    }

    public static void progressVisible(View v) {
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }

    public static void progressGone(View v) {
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    public static int string2int(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double getDoubleByJSonObject(JSONObject o, String key) {
        try {
            return Double.parseDouble(o.optString(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Toasts not_email when the address is not valid. */
    public static boolean checkEmail(Context ctx, String email) {
        if (isValidEmail(email)) {
            return true;
        }
        ToastUtil.showToast(ctx, ctx.getString(R.string.not_email));
        return false;
    }

    public static boolean isNetworkAvailable(Context ctx) {
        return isNetworkAvailable(ctx, false);
    }

    /** With showToast, an offline device also gets the no_network toast. */
    public static boolean isNetworkAvailable(Context ctx, boolean showToast) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean available = info != null && info.isConnected();
        if (!available && showToast) {
            ToastUtil.showToast(ctx, ctx.getString(R.string.no_network));
        }
        return available;
    }

    public static boolean isGPSEnabled(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static String stringToMD5(String s) {
        return digest("MD5", s);
    }

    public static String encryptSHA256(String s) {
        return digest("SHA-256", s);
    }

    private static String digest(String algorithm, String s) {
        try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** POSTs the JSON body to the endpoint; the reply body on HTTP 200, else null. */
    public static String getPostFromGateway(String api, String jsonBody) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(HalloAPI.BASE_URL + api).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(jsonBody.getBytes("UTF-8"));
            os.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            is.close();
            return bos.toString("UTF-8");
        } catch (Exception e) {
            Log(TAG, "gateway " + api + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The whole PUT_CONTACT body: every phone-book contact with its phones and e-mails. */
    public static String getContactJson(Context ctx) {
        Map<String, JSONObject> contacts = new LinkedHashMap<String, JSONObject>();
        try {
            collect(ctx, contacts, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, "tel");
            collect(ctx, contacts, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS, "email");
            JSONArray data = new JSONArray();
            for (JSONObject c : contacts.values()) {
                data.put(c);
            }
            JSONObject body = new JSONObject();
            body.put("lang", HalloSP.getLang(ctx));
            body.put("token", HalloSP.getToken(ctx));
            body.put("data", data);
            return body.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private static void collect(Context ctx, Map<String, JSONObject> contacts, android.net.Uri uri,
                                String idColumn, String valueColumn, String key) throws JSONException {
        Cursor c = ctx.getContentResolver().query(uri,
                new String[]{idColumn, ContactsContract.Contacts.DISPLAY_NAME, valueColumn}, null, null, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                String id = c.getString(0);
                JSONObject contact = contacts.get(id);
                if (contact == null) {
                    contact = new JSONObject().put("name", c.getString(1)).put("tel", "").put("email", "");
                    contacts.put(id, contact);
                }
                String old = contact.getString(key);
                contact.put(key, old.isEmpty() ? c.getString(2) : old + "," + c.getString(2));
            }
        } finally {
            c.close();
        }
    }
}
