/*
 * Holds in-memory state for one account, built from its AccountIdRow: id counters for users,
 * groups and policies, bucket and user counts, a derived metadata directory path, an initialized
 * flag and per-request-type pending operation counts. The counters are seeded from the on-disk
 * record at construction and then move independently of the row. updateAccountRow swaps the row
 * but does not reseed the counters or rebuild the path. Name, domain, policy, ACL, audit and stats
 * getters read the current row, and deletion state is also read from the row.
 */
package com.galvitor.fs.cldbs3server.account;

import com.galvitor.fs.cldbs3server.S3Server;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.iam;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class AccountInfo {
    private final static Logger LOG = LogManager.getLogger(AccountInfo.class);

    /**
     * Seeded from the record's maxima; the getNext methods pre-increment, so the first id handed
     * out is the stored maximum plus one.
     */
    private AtomicInteger maxUid;
    private AtomicInteger maxGid;
    private AtomicInteger maxPid;
    private AtomicInteger usrCount;
    private AtomicLong bktCount;

    private AccountIdRow row;
    private boolean isInitialized;
    private boolean underDeletion;
    private String metaDirPath;

    /**
     * Counts of outstanding operations per request type; an absent key means zero, and
     * decrPendingOp removes entries rather than storing 0.
     */
    private Map<S3Server.S3AccountRequestType, Integer> pendingOpMap;

    AccountInfo(AccountIdRow row) {
        this.row = row;
        isInitialized = false;
        underDeletion = false;

        Common.MapRClusterS3Defaults clusDefault = Common.MapRClusterS3Defaults.getDefaultInstance();
        // The path is domain prefix + domain name + account prefix + account id + "/meta/", with
        // the prefixes taken from the defaults message's default instance. It is computed once
        // here, so a later row with a different domain does not change it.
        metaDirPath = clusDefault.getS3BucketVolPathDomainPrefix() + row.getDomainName() +
                clusDefault.getS3BucketVolPathAccountPrefix() + row.getAid() + "/meta/";

        maxUid = new AtomicInteger(row.getOnDiskRow().getAInfo().getMaxUid());
        maxGid = new AtomicInteger(row.getOnDiskRow().getAInfo().getMaxGid());
        maxPid = new AtomicInteger(row.getOnDiskRow().getAInfo().getMaxPid());

        bktCount = new AtomicLong(row.getOnDiskStats().getBucketCount());
        usrCount = new AtomicInteger(row.getOnDiskStats().getUserCount());

        pendingOpMap = new EnumMap<>(S3Server.S3AccountRequestType.class);
    }

    void setIsInitialized(boolean state) {
        isInitialized = state;
    }

    String getMetaDir() {
        return metaDirPath;
    }

    boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Deletion state comes from whether the current row carries a delete-in-progress entry, so it
     * follows updateAccountRow.
     */
    boolean isUnderDeletion() {
        return row.getOnDiskRow().hasDeleteInProgress();
    }

    AccountIdRow getAccountRow() {
        return this.row;
    }

    /**
     * Only the row reference changes; the id counters, bucket and user counts and metaDirPath keep
     * their current values.
     */
    void updateAccountRow(AccountIdRow row) {
        this.row = row;
    }

    String getAccountName() {
        return this.row.getAccountName();
    }

    String getDomainName() {
        return this.row.getDomainName();
    }

    /*
     * uid/gid/pid access
     */
    void setMaxUid(int val) {
        maxUid.set(val);
    }

    /**
     * Atomic increment-then-read: with a stored max of 10 this returns 11 and leaves 11, and
     * concurrent callers each receive a distinct value.
     */
    int getNextUid() {
        return maxUid.incrementAndGet();
    }

    int getCurrentMaxUid() {
        return maxUid.get();
    }

    void setMaxGid(int val) {
        maxGid.set(val);
    }

    int getNextGid() {
        return maxGid.incrementAndGet();

    }

    int getCurrentMaxGid() {
        return maxGid.get();
    }

    void setMaxPid(int val) {
        maxPid.set(val);
    }

    int getNextPid() {
        return maxPid.incrementAndGet();
    }

    int getCurrentMaxPid() {
        return maxPid.get();
    }

    /*
     * account stats , bucket count , user count
     */

    void setBucketCount(long val) {
        bktCount.set(val);
    }

    void incBucketCount() {
        bktCount.incrementAndGet();
    }

    void decBucketCount() {
        bktCount.decrementAndGet();
    }

    long getCurrentBucketCount() {
        return bktCount.get();
    }

    void setUserCount(int val) {
        usrCount.set(val);
    }

    void incUserCount() {
        usrCount.incrementAndGet();
    }

    void decUserCount() {
        usrCount.decrementAndGet();
    }

    int getCurrentUserCount() {
        return usrCount.get();
    }

    int getPendingOpCount(S3Server.S3AccountRequestType opType) {
        return pendingOpMap.getOrDefault(opType, 0);
    }

    void incrPendingOp(S3Server.S3AccountRequestType opType) {
        // Example: an absent type becomes 1 and a type at 1 becomes 2. The read and the write are
        // separate steps on an EnumMap, not one atomic update.
        pendingOpMap.put(opType, pendingOpMap.getOrDefault(opType, 0) + 1);
    }

    /**
     * Example: a count of 3 becomes 2, a count of 1 removes the entry, and an absent type (read as
     * -1) is left untouched, so no zero or negative count is ever stored.
     */
    void decrPendingOp(S3Server.S3AccountRequestType opType) {
        int curCount = pendingOpMap.getOrDefault(opType, -1);
        if (curCount > 1) {
            pendingOpMap.put(opType, curCount - 1);
        } else if (curCount == 1) {
            pendingOpMap.remove(opType);
        }
    }

    /**
     * Returns the map's live entry view rather than a copy, so later increments and removals show
     * through it.
     */
    Set<Map.Entry<S3Server.S3AccountRequestType, Integer>> pendingOpEntrySet() {
        return pendingOpMap.entrySet();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getAccountRow().toString());
        sb.append(" is initialized: ");
        sb.append(isInitialized);
        return sb.toString();
    }

    /**
     * Detailed dump of the account, including the meta dir and pending operations.
     *
     * @return string dump of the account
     */
    public String dump() {
        StringBuilder sb = new StringBuilder(toString());
        sb.append(" metaDirPath: ");
        sb.append(metaDirPath);

        Set<Map.Entry<S3Server.S3AccountRequestType, Integer>> pendingOps = pendingOpEntrySet();
        sb.append(" pendingOpDump: ");
        // EnumMap iterates in enum declaration order, and the entries are appended back to back
        // with no separator between pairs.
        for (Map.Entry<S3Server.S3AccountRequestType, Integer> entry : pendingOps) {
            sb.append(entry.getKey());
            sb.append(" : ");
            sb.append(entry.getValue());
        }

        return sb.toString();
    }

    /*
     * utility functions
     */

    long getRoot() {
        return row.getRoot();
    }

    byte[] getDefBucketPolicy() {
        return row.getDefBucketPolicy();
    }

    byte[] getAccessControl() {
        return row.getAccessControl();
    }

    boolean getAuditEnable() {
        return row.getAuditEnable();
    }

    boolean getForceAuditEnable() {
        return row.getForceAuditEnable();
    }

    iam.IAMAccountStatsRecord getOnDiskStats() {
        return row.getOnDiskStats();
    }

}
