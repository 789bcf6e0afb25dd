package com.zenmeza.hallo.util;

/**
 * Endpoints of the JSON gateway, as paths relative to {@link #BASE_URL}. The base is the string
 * resource gateway_url, set by MainApplication when the app starts.
 */
public class HalloAPI {

    public static String BASE_URL = "http://127.0.0.1:8080/";

    public static final String USER_EX = "api/user_ex";
    public static final String USER_INFO = "api/user_info";
    public static final String USER_SETUP = "api/user_setup";
    public static final String USER_MAIL = "api/user_mail";
    public static final String USER_PWD = "api/user_pwd";
    public static final String USER_FORGET_PWD = "api/user_forget_pwd";
    public static final String USER_REPORT = "api/user_report";
    public static final String USER_ORDER = "api/user_order";
    public static final String GET_UKEY = "api/get_ukey";
    public static final String GET_TOKEN = "api/get_token";
    public static final String GET_TOKEN_FB = "api/get_token_fb";
    public static final String REGISTER = "api/register";
    public static final String REGISTER_FB = "api/register_fb";

    public static final String CARD_DETAIL = "api/card_detail";
    public static final String CARD_LIST_LBS = "api/card_list_lbs";
    public static final String CARD_PUT = "api/card_put";
    public static final String GET_UPLOAD = "api/get_upload";
    public static final String PUT_NOTE = "api/put_note";
    public static final String CATEGORY_LIST = "api/category_list";
    public static final String CATEGORY_MOVE = "api/category_move";
    public static final String MYCARD_ITEM = "api/mycard_item";
    public static final String MYCARD_PUT = "api/mycard_put";
    public static final String COMPANY_CARD = "api/company_card";

    public static final String UPLOAD_CARD = "api/upload_card";
    public static final String UPLOAD_MYCARD = "api/upload_mycard";
    public static final String PROCESS_LIST = "api/process_list";
    public static final String PROCESS_MYLIST = "api/process_mylist";
    public static final String PROCESS_DEL = "api/process_del";
    public static final String PROCESS_MYDEL = "api/process_mydel";

    public static final String QR_EXCHANGE = "api/qr_exchange";
    public static final String SYNC_LOCATION = "api/sync_location";
    public static final String LEAVE_LOCATION = "api/leave_location";
    public static final String CORP_LIST = "api/corp_list";
    public static final String CORP_SENT = "api/corp_sent";
    public static final String SHARE_LIST = "api/share_list";
    public static final String SHARE_DETAIL = "api/share_detail";
    public static final String PUT_CONTACT = "api/put_contact";
    public static final String NEWS_LIST = "api/news_list";
}
