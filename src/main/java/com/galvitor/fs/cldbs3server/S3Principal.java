package com.galvitor.fs.cldbs3server;

/** A user or group of an S3 account: the account it belongs to, its name and its uid/gid. */
public class S3Principal {
    private final int accountId;
    private final String name;
    private final int id;

    public S3Principal(int accountId, String name, int id) {
        this.accountId = accountId;
        this.name = name;
        this.id = id;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

}
