package com.galvitor.kvstore;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps track of which metadata version directory a service's tables live in. The supported
 * directories are given oldest first; the current one is the newest that exists on the store
 * (the newest of all on a store that has none yet). Upgrading renames the current directory to the
 * newest, so the tables move with it.
 */
public class VersionUpgradeHelper {
    private static final Logger LOG = LogManager.getLogger(VersionUpgradeHelper.class);

    private final FsPaths paths;
    private final String serviceName;
    private List<String> versionDirs;
    private String currentVersion;

    public VersionUpgradeHelper(KvClientInterface kvClnt, String serviceName) {
        this.paths = new FsPaths(kvClnt);
        this.serviceName = serviceName;
    }

    public synchronized void initMetadataInfo(List<String> versionSupportedDirs) throws Exception {
        versionDirs = new ArrayList<String>(versionSupportedDirs);
        String latest = versionDirs.get(versionDirs.size() - 1);
        currentVersion = latest;
        for (int i = versionDirs.size() - 1; i >= 0; i--) {
            int status = paths.exists(versionDirs.get(i));
            if (status == 0) {
                currentVersion = versionDirs.get(i);
                break;
            }
            if (status != 2) {
                throw new KvStoreException(serviceName + ": lookup of metadata dir "
                    + versionDirs.get(i) + " failed with status " + status);
            }
        }
        LOG.info("{}: metadata version {}", serviceName, currentVersion);
    }

    public void reInitMetadataInfo(List<String> versionSupportedDirs) throws Exception {
        initMetadataInfo(versionSupportedDirs);
    }

    public synchronized String getCurrentVersion() {
        return currentVersion;
    }

    public synchronized boolean isUpgradeDone() {
        return currentVersion.equals(versionDirs.get(versionDirs.size() - 1));
    }

    /**
     * Makes the current version directory when create is set; it must exist afterwards.
     */
    public synchronized void createAndOpenMetadataPath(boolean create) throws Exception {
        if (create) {
            int status = paths.mkdirs(currentVersion);
            if (status != 0) {
                throw new KvStoreException(serviceName + ": creating " + currentVersion
                    + " failed with status " + status);
            }
        }
        int status = paths.exists(currentVersion);
        if (status != 0) {
            throw new KvStoreException(serviceName + ": metadata dir " + currentVersion
                + " not found, status " + status);
        }
    }

    public synchronized void upgradeMetadataVersion() throws Exception {
        if (isUpgradeDone()) {
            return;
        }
        String latest = versionDirs.get(versionDirs.size() - 1);
        int status = paths.rename(currentVersion, latest);
        if (status != 0) {
            throw new KvStoreException(serviceName + ": rename of " + currentVersion + " to "
                + latest + " failed with status " + status);
        }
        LOG.info("{}: metadata moved from {} to {}", serviceName, currentVersion, latest);
        currentVersion = latest;
    }
}
