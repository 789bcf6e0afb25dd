package com.zenmeza.hallo.util;

/**
 * Image URLs on the gateway. The modify time goes into the URL, so a changed card is fetched again
 * instead of coming from the image cache.
 */
public class HalloImgHelper {

    public static String getCardFront(String cid, String code, String modifytime) {
        return HalloAPI.BASE_URL + "img/front/" + cid + "/" + code + "?t=" + modifytime;
    }

    public static String getCardFrontSmall(String cid, String code, String modifytime) {
        return HalloAPI.BASE_URL + "img/front_small/" + cid + "/" + code + "?t=" + modifytime;
    }

    public static String getMugShot(String cid, String code) {
        return HalloAPI.BASE_URL + "img/head/" + cid + "/" + code;
    }

    public static String getMugShotSmall(String cid, String code, String modifytime) {
        return HalloAPI.BASE_URL + "img/head_small/" + cid + "/" + code + "?t=" + modifytime;
    }

    public static String getCloudImageBig(String cpid) {
        return HalloAPI.BASE_URL + "img/process_big/" + cpid;
    }

    public static String getCloudImageSmall(String cpid) {
        return HalloAPI.BASE_URL + "img/process_small/" + cpid;
    }
}
