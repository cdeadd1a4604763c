package com.galvitor.fs.cldb;

/**
 * Passed into calls as an out-parameter for an error code. It starts at 0, and callers read errno
 * afterwards.
 */
public class Status {
    public int errno;

    public Status() {
        this.errno = 0;
    }
};
