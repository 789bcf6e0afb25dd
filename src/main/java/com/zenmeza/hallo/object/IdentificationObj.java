package com.zenmeza.hallo.object;

/** A card photo in processing, with its status and status text. */
public class IdentificationObj {

    public String cpid;
    public String Status;
    public String StatusMsg;

    public IdentificationObj(String cpid, String Status, String StatusMsg) {
        this.cpid = cpid;
        this.Status = Status;
        this.StatusMsg = StatusMsg;
    }
}
