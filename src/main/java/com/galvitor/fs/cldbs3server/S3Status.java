package com.galvitor.fs.cldbs3server;

/**
 * Outcome of an S3 server step, passed along the call chain instead of an exception: an errno-style
 * code (0 for success, 2 for "not found", ...) and the message to send back to the caller.
 */
public class S3Status {
    private int status;
    private String msg;

    public S3Status() {
        resetStatus();
    }

    /** Back to success with no message, before the next step reports into this status. */
    public void resetStatus() {
        status = 0;
        msg = "";
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "status: " + status + " msg: " + msg;
    }
}
