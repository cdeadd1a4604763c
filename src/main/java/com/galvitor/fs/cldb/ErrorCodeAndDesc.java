/*
 * Mutable holder pairing an integer status with a description. The no-argument constructor and
 * init() both set status 0 with a null description, and setValues overwrites both fields so one
 * instance can be reused.
 */
package com.galvitor.fs.cldb;

/**
 * Class maintains return code and description, used to return error code and respective description
 */
public class ErrorCodeAndDesc {
    int retCode;
    String description;

    public ErrorCodeAndDesc() {
        this.retCode = 0;
        this.description = null;
    }

    public ErrorCodeAndDesc(int code, String text) {
        this.retCode = code;
        this.description = text;
    }

    public void setValues(int code, String text) {
        this.retCode = code;
        this.description = text;
    }

    public void init() {
        this.retCode = 0;
        this.description = null;
    }

    public int getStatus() {
        return retCode;
    }

    public String getDescription() {
        return description;
    }
}
