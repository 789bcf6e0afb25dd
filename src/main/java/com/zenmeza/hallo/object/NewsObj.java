package com.zenmeza.hallo.object;

/** A notice: a news item, or an exchange request (nid holds the request id). */
public class NewsObj {

    public String content;
    public String createtime;
    public String nid;
    public String title;
    public String url;
    public boolean is_news;
    public String cid;

    public NewsObj(String content, String createtime, String nid, String title, String url, boolean is_news, String cid) {
        this.content = content;
        this.createtime = createtime;
        this.nid = nid;
        this.title = title;
        this.url = url;
        this.is_news = is_news;
        this.cid = cid;
    }
}
