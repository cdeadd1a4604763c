/*
 * Carries an error number and message; a new Status starts with errno 0 and a null message until
 * they are set.
 */
package com.galvitor.fs.cldb;

public class Status {
    public int errno;

    public String errorMsg;

    public Status() {
        this.errno = 0;
    }

    public int getErrno() {
        return errno;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
};
