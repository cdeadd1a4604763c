/*
 * Static helpers for volume handling. They validate names against a character pattern and against
 * length limits taken from the shared configuration's default message, and they build the
 * key-value store volume's descriptor from configured ids. They also read tiering schedule ids,
 * map tiering task states and operations to display strings, and format address lists and
 * hash-shortened names. No state is kept beyond the limits read once when the class loads.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.security.MessageDigest;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VolumeUtils  {
    /**
     * Matches one or more letters, digits, dots, underscores or hyphens; validCharacters spells
     * out the same set as text for getValidName.
     */
    static Pattern validName = Pattern.compile("[A-Za-z0-9\\._\\-]+");
    static String validCharacters = "A-Za-z0-9._-";
    static int VOLUME_NAME_MAX_LEN;
    static int SNAPSHOT_NAME_MAX_LEN;

     static {
        // The limits come from the default instance of the shared config message, so they are the
        // field defaults declared for that message, read once at class load.
        Common.MapRSharedConfigInfo SharedConfigInfo = Common.MapRSharedConfigInfo.getDefaultInstance();
        VOLUME_NAME_MAX_LEN = SharedConfigInfo.getVolumeNameMaxLen();
        SNAPSHOT_NAME_MAX_LEN = SharedConfigInfo.getSnapNameMaxLen();
    }
    public static final String reserveredVolNamePrefix = "mapr.internal";
    public static final String reserveredTierMetaVolNamePrefix = "mapr.internal.tier";
    public static final String TierMetaVolPathDir = "/var/mapr/tier";
    public static final String AutoECTierMetaVolPathDir = "/var/mapr/autoectier";
    public static final String backendCacheVolNamePrefix = "mapr.internal.cv";
    public static final String backendEcVolNamePrefix = "mapr.internal.ec";

    /**
     * Returns true only when the type is neither VTRW nor VTMirror.
     */
    public static boolean isRwMirrorCapable(Common.VolumeType vt) {
        return (vt != Common.VolumeType.VTRW) &&
                (vt != Common.VolumeType.VTMirror);
    }

    /**
     * Builds a descriptor for the key-value store volume from the configured container id, volume
     * id and name. With a null address the root container lists no servers. Otherwise it lists one
     * server at that address, whose epoch equals the container's latest epoch of 3, and its master
     * server is explicitly cleared.
     */
    public static CLDBProto.VolumeInfo getNewKvStoreVolumeInfo(Common.IPAddress kvStore) {
        CLDBProto.ContainerInfo newkvSCInfo = null;
        CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
        int containerId = conf.getKvStoreCID();
        int volumeId = conf.getKvStoreVID();
        String volumeName = conf.getKvStoreVolumeNameNew();

        if (kvStore == null)
            newkvSCInfo = CLDBProto.ContainerInfo.newBuilder().setContainerId(containerId).
                    setLatestEpoch(3).
                    setType(Common.ContainerReplType.STAR).
                    setNameContainer(true).
                    build();
        else {
            Common.Server kv = Common.Server.newBuilder().
                    addIps(kvStore).
                    setEpoch(3).
                    build();
            newkvSCInfo = CLDBProto.ContainerInfo.newBuilder().
                    setLatestEpoch(3).
                    setContainerId(conf.getKvStoreCID()).
                    setType(Common.ContainerReplType.STAR).
                    addAServers(kv).
                    setNameContainer(true).
                    clearMServer().
                    build();
        }

        CLDBProto.VolumeProperties volProps = CLDBProto.VolumeProperties.newBuilder().
                setVolumeId(volumeId).
                setVolumeName(volumeName).
                setRootContainerId(containerId).
                build();

        return CLDBProto.VolumeInfo.newBuilder().
                setVolProperties(volProps).
                setRootContainer(newkvSCInfo).
                setVolumeId(volumeId).
                build();
    }

    /**
     * Accepts only names made entirely of permitted characters with a length from 1 to
     * SNAPSHOT_NAME_MAX_LEN; a null name makes the matcher throw NullPointerException.
     */
    public static boolean isValidSnapshotName(String name) {
      Matcher m = validName.matcher(name);
      if (!m.matches()) {
        return false;
      }
      if (name.length() == 0 || name.length() > SNAPSHOT_NAME_MAX_LEN) {
        return false;
      }
      return true;
    }

    /**
     * Applies the same checks as the snapshot test, but against VOLUME_NAME_MAX_LEN.
     */
    public static boolean isValidVolumeName(String name) {
      Matcher m = validName.matcher(name);
      if (!m.matches()) {
        return false;
      }
      if (name.length() == 0 || name.length() > VOLUME_NAME_MAX_LEN ) {
        return false;
      }
      return true;
    }

    /**
     * Checks the length only, without the character test.
     */
    public static boolean isValidVolumeNameLength(String name) {
      if (name.length() == 0 || name.length() > VOLUME_NAME_MAX_LEN) {
        return false;
      }
      return true;
    }

    public static int validVolumeNameLength() {
        return VOLUME_NAME_MAX_LEN;
    }

    /**
     * Returns the volume-name limit less 30.
     */
    public static int validTierVolumeNameLength() {
        return VOLUME_NAME_MAX_LEN-30;
    }

    public static int validSnapshotNameLength() {
       return SNAPSHOT_NAME_MAX_LEN;
    }

    public static boolean isValidSnapshotNameLength(String name) {
      if (name.length() == 0 || name.length() > SNAPSHOT_NAME_MAX_LEN) {
        return false;
      }
      return true;
    }

    public static String getValidName() {
        return validCharacters;
    }

    /**
     * Returns the offload schedule id only when tier offload is both set and enabled, tier
     * properties exist and they carry a schedule id; every other case yields -1.
     */
    public static int getOffloadScheduleId(CLDBProto.VolumeProperties volProps) {
        int scheduleId = -1;
        // Process the schedule id for offload
        if (volProps.hasIsTierOffloadEnable() && volProps.getIsTierOffloadEnable() && volProps.hasTierProps()) {
            CLDBProto.VolumeTieringProperties tierProps = volProps.getTierProps();
            if (tierProps.hasScheduleId()) {
                scheduleId = tierProps.getScheduleId();
            }
        }
        return scheduleId;
    }

    /**
     * True for any name that starts with the reserved prefix. Because the tier, cache and EC
     * prefixes declared above each begin with it, names with those prefixes are caught as well.
     */
    public static boolean isViolatingVolNamingRules(String volumeName){
        return volumeName.startsWith(reserveredVolNamePrefix);
    }

    /**
     * Uses the same conditions as getOffloadScheduleId, but takes the id from the compaction
     * properties nested in the tier properties; -1 when any level is missing.
     */
    public static int getCompactionScheduleId(CLDBProto.VolumeProperties volProps) {
        int scheduleId = -1;
        // Process the schedule id for compaction
        if (volProps.hasIsTierOffloadEnable() && volProps.getIsTierOffloadEnable() && volProps.hasTierProps()) {
            CLDBProto.VolumeTieringProperties tierProps = volProps.getTierProps();
            if (tierProps.hasCompactionProps()) {
                CLDBProto.CompactionProperties compProps = tierProps.getCompactionProps();
                if (compProps.hasScheduleId()) {
                    scheduleId = compProps.getScheduleId();
                }
            }

        }
        return scheduleId;
    }

    /**
     * Maps a task state to display text. A failed task reads as a retry with its count when
     * isRetriableOffloadError accepts the status code, as AbortedInternal for code 4, and as fatal
     * otherwise. An ended abort reads AbortedInternal when flagged internal or when the code is 4,
     * and any state not listed gives "Unknown state".
     */
    public static String getTierJobStatus(CLDBProto.OffloadTaskState offloadTaskState, int statusCode, int nRetry, boolean abortInternalInProgress) {
    String tierStateStr = null;

    switch (offloadTaskState) {
    case OFFLOAD_INIT:
        tierStateStr = "Scheduled";
        break;
    case OFFLOAD_START:
        tierStateStr = "Running";
        break;
    case OFFLOAD_END:
        tierStateStr = "Success";
        break;
    case OFFLOAD_FAIL:
        if (isRetriableOffloadError(statusCode))
            tierStateStr = "FailureRetry, RetryCount: " + nRetry;
        else if (statusCode == 4) {
            tierStateStr = "AbortedInternal";
        }
        else
            tierStateStr = "FailureFatal";
        break;
    case OFFLOAD_ABORT_START:
        if (abortInternalInProgress) {
            tierStateStr = "AbortInternalInProgress";
        } else {
            tierStateStr = "AbortInProgress";
        }
        break;
    case OFFLOAD_ABORT_END:
        if (abortInternalInProgress || statusCode == 4) {
            tierStateStr = "AbortedInternal";
        } else {
            tierStateStr = "Aborted";
        }
        break;
    default:
        tierStateStr = "Unknown state";
        break;
    }

    return tierStateStr;
    }

    public static String getTierVolumeOp(CLDBProto.VolumeTierOp volumeTierOp) {
        String tierOpStr = null;

        switch (volumeTierOp) {
        case OFFLOAD:
            tierOpStr = "offload";
            break;
        case RECALL:
            tierOpStr = "recall";
            break;
        case VOLUME_DELETE:
            tierOpStr = "volumedelete";
            break;
        default:
            tierOpStr = "unknown";
            break;
        }

        return tierOpStr;
    }

    /**
     * Six status codes count as retriable. Any other value, including 4, does not, which is what
     * lets getTierJobStatus reach its code-4 branch.
     */
    public static boolean isRetriableOffloadError(int error) {
    switch(error) {
    case 11:
    case 110:
    case 101:
    case 100:
    case 104:
    case 138:
        return true;
    default:
        break;
    }

    return false;
    }


    /**
     * Joins the formatted addresses with semicolons and then drops the trailing one, so two
     * addresses give "a;b". The list must not be empty, because setLength would then receive -1
     * and throw.
     */
    public static String printIPAddresses(List<Common.IPAddress> ips) {
        StringBuilder sb = new StringBuilder();
        for (Common.IPAddress ip : ips) {
            sb.append(Util.printIPAddress(ip)).append(";");
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Replaces the tail of a name with "H_" and the 32-character hex MD5 of the name plus the
     * timestamp, hashed with the platform's default charset. The kept prefix is the length minus
     * 43, so the result is 9 characters shorter than the input; for example, 100 characters keep
     * 57 and give 91. A name shorter than 43 characters makes substring throw, and that, like any
     * failure here, is rethrown wrapped in RuntimeException.
     */
    public static String truncateVolumeNameWithHash(String volumeName, String timeStamp) {
    try{
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] messageDigest = md.digest((volumeName + timeStamp).getBytes());
        StringBuffer hexString = new StringBuffer();
        for (int i=0;i<messageDigest.length;i++) {
            String hex = Integer.toHexString(0xFF & messageDigest[i]);
            // toHexString drops leading zeros, so a single digit is padded to keep two hex
            // characters per byte; for example, 0x0a becomes "0a".
            if(hex.length()==1) hexString.append('0');
            hexString.append(hex);
        }
        String hashText = hexString.toString();
        return volumeName.substring(0, volumeName.length() - hashText.length() - 9 - 2) + "H_" + hashText;
    }
    catch(Exception e) {
        throw new RuntimeException(e);
    }
    }
}
