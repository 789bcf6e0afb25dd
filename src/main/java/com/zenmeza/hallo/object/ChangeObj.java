package com.zenmeza.hallo.object;

/** A card that can be exchanged, and whether it already was. */
public class ChangeObj {

    public String cid;
    public String code;
    public String type;
    public String name_ch;
    public String name_en;
    public String job_title;
    public String comp_name;
    public String dept_name;
    public boolean isChanged;

    public ChangeObj(String cid, String code, String type, String name_ch, String name_en, String job_title, String comp_name, String dept_name, boolean isChanged) {
        this.cid = cid;
        this.code = code;
        this.type = type;
        this.name_ch = name_ch;
        this.name_en = name_en;
        this.job_title = job_title;
        this.comp_name = comp_name;
        this.dept_name = dept_name;
        this.isChanged = isChanged;
    }
}
