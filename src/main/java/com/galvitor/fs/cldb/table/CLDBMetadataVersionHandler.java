/*
 * Tracks which directory prefix holds the CLDB's KVStore metadata tables and drives the metadata
 * upgrade through a VersionUpgradeHelper, shared through one process-wide instance. initVersion
 * and createAndOpenMetadataPath set the helper up. getTablePath builds table paths under the read
 * lock, while cldbRoleChange and upgradeMetadataVersion change version state under the write lock,
 * so no path is built while a role change or upgrade is running. Every exception from the helper
 * is handed to the CLDB's shutdown call rather than returned to the caller.
 */
package com.galvitor.fs.cldb.table;

import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.kvstore.KvClientInterface;
import com.galvitor.kvstore.VersionUpgradeHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CLDBMetadataVersionHandler {
  private static final Logger LOG = LogManager.getLogger(CLDBMetadataVersionHandler.class);

  private static final String BASE_VERSION_DIR = "/.kvstoretables";
  private static final String VERSION_DIR_6_1_x = "/.kvstoretables6.1.x";
  private static final String VERSION_DIR_6_2_0 = "/.kvstoretables6.2.0";
  private static final String CurrentExpectedVersion = VERSION_DIR_6_2_0;
  /**
   * Candidate metadata directories, in the order base, 6.1.x, 6.2.0, handed unchanged to the
   * helper on initial setup and again on role-change reinitialisation.
   */
  private static final List<String> versionSuppportedDirs =
      Collections.unmodifiableList(Arrays.asList(BASE_VERSION_DIR, VERSION_DIR_6_1_x, VERSION_DIR_6_2_0));

  private KvClientInterface kvClnt = null;
  /**
   * The read side guards getTablePath; the write side serialises role changes and upgrades against
   * path lookups and against each other.
   */
  ReentrantReadWriteLock versionLock = null;
  VersionUpgradeHelper versionUpgradeHelper = null;

  private static CLDBMetadataVersionHandler s_instance = null;

  /**
   * CLDBMetadataVersionHandler private constructor. get an instance of this class using getInstance();
   * @param kvClnt Client object which is used to connect to the KVStore.
   */
  private CLDBMetadataVersionHandler(KvClientInterface kvClnt) {
    this.kvClnt = kvClnt;
    versionLock = new ReentrantReadWriteLock();
    versionUpgradeHelper = new VersionUpgradeHelper(kvClnt, "CLDB");
  }

  /**
   * Returns the singleton, creating it on first use.
   * @param kvClnt Client object which is used to connect to the KVStore.
   * @return CLDBMetadataVersionHandler the singleton instance.
   */
  public static synchronized CLDBMetadataVersionHandler getInstance(KvClientInterface kvClnt) {
    // Only the first call's client is used; later calls return the existing instance and ignore
    // their argument.
    if (s_instance == null) {
      s_instance = new CLDBMetadataVersionHandler(kvClnt);
    }
    return s_instance;
  }

  void initVersion() {
    try {
      versionUpgradeHelper.initMetadataInfo(versionSuppportedDirs);
    } catch (Exception e) {
      String msg = "Exception in initVersion ";
      CLDBServerHolder.getInstance().getCLDB().shutdown(msg, e);
    }
  }

  void createAndOpenMetadataPath(boolean create) {
    try {
      versionUpgradeHelper.createAndOpenMetadataPath(create);
    } catch (Exception e) {
      String msg = "Exception in createAndOpenMetadataPath";
      CLDBServerHolder.getInstance().getCLDB().shutdown(msg, e);
    }
  }

  void cldbRoleChange() {
    LOG.info("CLDB Role change");
    versionLock.writeLock().lock();
    try {
      // Once the upgrade has completed, a role change leaves the version state as it is and skips
      // reinitialisation.
      if (versionUpgradeHelper.isUpgradeDone()) {
        LOG.info("cldbRoleChange: Metadata upgrade is already done, nothing to do");
        return;
      }
      versionUpgradeHelper.reInitMetadataInfo(versionSuppportedDirs);
    } catch (Exception e) {
      String msg = "Exception in cldbRoleChange ";
      CLDBServerHolder.getInstance().getCLDB().shutdown(msg, e);
    } finally {
      versionLock.writeLock().unlock();
    }
  }

  String getTablePath(String tableName) {
    String path = null;
    versionLock.readLock().lock();
    try {
      // Example: if the helper reports "/.kvstoretables6.2.0" and tableName is "volumes", the
      // result is "/.kvstoretables6.2.0/volumes".
      path = versionUpgradeHelper.getCurrentVersion() + "/" + tableName;
    } catch (Exception e) {
      // On failure shutdown is requested and path stays null, so a caller can get null back.
      String msg = "Exception in getTablePath " + tableName;
      CLDBServerHolder.getInstance().getCLDB().shutdown(msg, e);
    } finally {
      versionLock.readLock().unlock();
    }
    return path;
  }

  void upgradeMetadataVersion() {
    versionLock.writeLock().lock();
    try {
      // The check and the upgrade both run under the write lock, so two concurrent callers cannot
      // both start the upgrade.
      if (versionUpgradeHelper.isUpgradeDone()) {
        LOG.info("Metadata upgrade is already done, nothing to do");
        return;
      }
      versionUpgradeHelper.upgradeMetadataVersion();
      LOG.info("Metadata successfully upgraded to version: " + versionUpgradeHelper.getCurrentVersion());
    } catch (Exception e) {
      String msg = "Exception in upgradeMetadataVersion ";
      CLDBServerHolder.getInstance().getCLDB().shutdown(msg, e);
      // The write lock is still released by the finally block after this return.
      return;
    } finally {
      versionLock.writeLock().unlock();
    }
  }
}
