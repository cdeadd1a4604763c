/*
 * Describes which of an account's user, group and policy versions should change, with one flag per
 * kind plus public version values. The single-flag methods return this for chaining and leave the
 * version values at 0; only setAll fills them in. Flags can only be turned on, since no method
 * clears them. toString reports the flags but not the version values.
 */
package com.galvitor.fs.cldbs3server.account;

public class S3AccountVersionUpdateRequest {
    int accountId;
    private boolean updateUserVersions;
    private boolean updateGroupVersions;
    private boolean updatePolicyVersions;

    public long userVersion;
    public long groupVersion;
    public long policyVersion;

    public S3AccountVersionUpdateRequest(int accountId) {
        this.accountId = accountId;
        updateUserVersions = false;
        updateGroupVersions = false;
        updatePolicyVersions = false;

        userVersion = 0;
        groupVersion = 0;
        policyVersion = 0;
    }

    public int getAccountId() {
        return accountId;
    }

    public boolean isUpdateUserVersions() {
        return updateUserVersions;
    }

    /**
     * Example: new S3AccountVersionUpdateRequest(5).updateUserVersions().updatePolicyVersions()
     * marks user and policy, leaves group unmarked, and keeps all three versions at 0.
     */
    public S3AccountVersionUpdateRequest updateUserVersions() {
        this.updateUserVersions = true;
        return this;
    }

    public boolean isUpdateGroupVersions() {
        return updateGroupVersions;
    }

    public S3AccountVersionUpdateRequest updateGroupVersions() {
        this.updateGroupVersions = true;
        return this;
    }

    public boolean isUpdatePolicyVersions() {
        return updatePolicyVersions;
    }

    public S3AccountVersionUpdateRequest updatePolicyVersions() {
        this.updatePolicyVersions = true;
        return this;
    }

    /**
     * All three flags are set whatever values are passed, so a version of 0 is still marked for
     * update.
     */
    public S3AccountVersionUpdateRequest setAll(long userv, long groupv, long policyv) {
        this.updateGroupVersions = true;
        this.updateUserVersions = true;
        this.updatePolicyVersions = true;

        this.userVersion = userv;
        this.groupVersion = groupv;
        this.policyVersion = policyv;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("account: ");
        sb.append(accountId);
        sb.append(" updateUser: ");
        sb.append(updateUserVersions);
        sb.append(" updateGroup: ");
        sb.append(updateGroupVersions);
        sb.append(" updatePolicy: ");
        sb.append(updatePolicyVersions);
        return sb.toString();
    }
}
