package com.zenmeza.hallo.object;

/** One of the user's own cards. */
public class MycardListObj {

    public String cid;
    public String code;
    public String comp_name;
    public String dept_name;
    public String job_title;
    public String modifytime;
    public String name_ch;
    public String name_en;
    public String type;
    public String cardshead;
    public String cardsimg_back;

    public MycardListObj(String cid, String code, String comp_name, String dept_name, String job_title, String modifytime, String name_ch, String name_en, String type, String cardshead, String cardsimg_back) {
        this.cid = cid;
        this.code = code;
        this.comp_name = comp_name;
        this.dept_name = dept_name;
        this.job_title = job_title;
        this.modifytime = modifytime;
        this.name_ch = name_ch;
        this.name_en = name_en;
        this.type = type;
        this.cardshead = cardshead;
        this.cardsimg_back = cardsimg_back;
    }
}
