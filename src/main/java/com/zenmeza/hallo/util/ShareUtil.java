/*
 * Builds share text for a card from its JSON and sends it by email, SMS, LINE or Facebook
 * Messenger through intents. Each share method calls getShareMsg for the body. Email also gets a
 * subject from getShareTitle, which reads the user's first stored card through HalloSP. LINE and
 * Messenger shares first scan the installed packages and show a toast instead of launching when
 * the app is missing. All members are static and the class holds no mutable state.
 */
package com.zenmeza.hallo.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.zenmeza.hallo.R;
import com.zenmeza.hallo.sp.HalloSP;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareUtil {
    public static final String PACKAGE_NAME = "jp.naver.line.android";
    public static final String CLASS_NAME = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
    public static final String FB_MESSENGER = "com.facebook.orca";

    /**
     * Parses data as JSON and fills the share_msg template with comp_name, job_title, name_ch and
     * cid and code joined by a slash, so cid "12" and code "ab" give "12/ab". Invalid JSON or any
     * missing key falls back to the template filled with empty strings.
     */
    private static String getShareMsg(Context ctx,String data) {
        String msg = String.format(ctx.getString(R.string.share_msg), "", "", "", "");
        try {
            JSONObject jsonObject = new JSONObject(data);
            msg = String.format(ctx.getString(R.string.share_msg), jsonObject.getString("comp_name"), jsonObject.getString("job_title"), jsonObject.getString("name_ch"), jsonObject.getString("cid") + "/" + jsonObject.getString("code"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Fills the share_title template with name_ch from the first stored own card, or with an empty
     * string if that JSON can't be read.
     */
    private static String getShareTitle(Context ctx) {
        String title = String.format(ctx.getString(R.string.share_title), "");
        try {
            JSONObject jsonObject = new JSONObject(HalloSP.getMyCardJson(ctx, HalloSP.getFirstMyCid(ctx)));
            title = String.format(ctx.getString(R.string.share_title), jsonObject.getString("name_ch"), "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return title;
    }

    public static void shareEmail(Context ctx,String data) {
        Intent intent = new Intent();
        // SENDTO with a bare mailto: URI sets no recipient and offers only apps that handle email.
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getShareTitle(ctx));
        intent.putExtra(Intent.EXTRA_TEXT, getShareMsg(ctx,data));
        ctx.startActivity(intent);
    }

    public static void shareSms(Context ctx,String data) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // The text goes in the sms_body extra, and the bare sms: URI leaves the recipient open.
        sendIntent.setData(Uri.parse("sms:"));
        sendIntent.putExtra("sms_body", getShareMsg(ctx,data));
        ctx.startActivity(sendIntent);
    }

    public static void shareLine(Context ctx,String data) {
        // setPackage aims the intent at one app, so startActivity would throw
        // ActivityNotFoundException if LINE were absent.
        if(checkLineInstalled(ctx)){
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(PACKAGE_NAME);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getShareMsg(ctx,data));
            ctx.startActivity(intent);
        } else {
            ToastUtil.showToast(ctx, ctx.getString(R.string.no_line));
        }
    }

    public static void shareFb(Context ctx,String data) {
        if(checkFbImInstalled(ctx)){
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setPackage(FB_MESSENGER);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, getShareMsg(ctx,data));
            ctx.startActivity(intent);
        } else {
            ToastUtil.showToast(ctx, ctx.getString(R.string.no_fb));
        }
    }

    /**
     * Scans every installed application and stops at the first exact package-name match.
     */
    public static boolean checkLineInstalled(Context ctx) {
        List<ApplicationInfo> m_appList;
        m_appList=ctx.getPackageManager().getInstalledApplications(0);
        boolean lineInstallFlag = false;
        for(ApplicationInfo ai:m_appList){
            if(ai.packageName.equals(PACKAGE_NAME)){
                lineInstallFlag=true;
                break;
            }
        }
        return lineInstallFlag;
    }

    /**
     * Same scan as checkLineInstalled, for the Messenger package.
     */
    public static boolean checkFbImInstalled(Context ctx) {
        List<ApplicationInfo> m_appList;
        m_appList=ctx.getPackageManager().getInstalledApplications(0);
        boolean fbInstallFlag = false;
        for(ApplicationInfo ai:m_appList){
            if(ai.packageName.equals(FB_MESSENGER)){
                fbInstallFlag=true;
                break;
            }
        }
        return fbInstallFlag;
    }
}
