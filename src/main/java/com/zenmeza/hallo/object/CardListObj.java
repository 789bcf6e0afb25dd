package com.zenmeza.hallo.object;

/** A collected card in the card list. */
public class CardListObj {

    public String cid;
    public String caid;
    public String type;
    public String name_ch;
    public String name_en;
    public String job_title;
    public String comp_name;
    public String dept_name;
    public String code;
    public String modifytime;
    public int cardshead;
    public double lon;
    public double lat;
    /** Distance from the device, set when the list is sorted by distance. */
    public double distance;

    public CardListObj(String cid, String caid, String type, String name_ch, String name_en, String job_title, String comp_name, String dept_name, String code, String modifytime, int cardshead, double lon, double lat) {
        this.cid = cid;
        this.caid = caid;
        this.type = type;
        this.name_ch = name_ch;
        this.name_en = name_en;
        this.job_title = job_title;
        this.comp_name = comp_name;
        this.dept_name = dept_name;
        this.code = code;
        this.modifytime = modifytime;
        this.cardshead = cardshead;
        this.lon = lon;
        this.lat = lat;
    }
}
