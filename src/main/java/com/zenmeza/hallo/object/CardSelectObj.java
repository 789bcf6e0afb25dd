package com.zenmeza.hallo.object;

/** A card row that can be selected for a category move. */
public class CardSelectObj {

    public String cid;
    public String caid;
    public String name_ch;
    public String job_title;
    public String comp_name;
    public String modifytime;
    public String code;
    public boolean is_select;

    public CardSelectObj(String cid, String caid, String name_ch, String job_title, String comp_name, String modifytime, String code, boolean is_select) {
        this.cid = cid;
        this.caid = caid;
        this.name_ch = name_ch;
        this.job_title = job_title;
        this.comp_name = comp_name;
        this.modifytime = modifytime;
        this.code = code;
        this.is_select = is_select;
    }
}
