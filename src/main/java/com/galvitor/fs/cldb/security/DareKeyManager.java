/*
 * Keeps per-storage-pool encrypted copies of the dare master key in a key store, and recovers or
 * derives keys through CldbNative calls that fill caller-supplied byte buffers and return 0 on
 * success. The public updateKeyStore reads the stored EncryptedKey and has native code try to
 * decrypt it once for each table-root-container pool id. Only when some pool fails, or nothing is
 * stored, does it encrypt the local master key for every current pool and overwrite the store with
 * that set. recoverDareMasterKey lists the local disks over RPC, passes the stored keys and the
 * disk list to native decryption, and returns the key as hex. Failures while listing disks request
 * a CLDB shutdown instead of throwing.
 */
package com.galvitor.fs.cldb.security;

import com.google.protobuf.ByteString;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.DareKeyStoreInterface;
import com.galvitor.fs.cldb.jni.CldbNative;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.fs.proto.Spserver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages dare keys for storage pools.
 *
 *  The dare master key is kept in the key store encrypted once for each storage pool
 *  of the table root container. When storage pools are missing from the key store,
 *  the key store is rewritten with the master key encrypted for all current storage pools.
 */

public class DareKeyManager {
    private static final Logger LOG = LogManager.getLogger(DareKeyManager.class);

    /**
     * Eagerly built singleton; the private constructor leaves getInstance as the only way to reach
     * the instance methods.
     */
    private static DareKeyManager instance = new DareKeyManager();

    /**
     * Output buffer sizes handed to native calls: 64 bytes for a pool's key and IV, 64 for one
     * encrypted master-key copy, and 32 for the plain master key.
     */
    private static final int SP_DARE_KEY_SIZE = 64;
    private static final int ENCRYPTED_DARE_KEY_SIZE = 64;
    private static final int DECRYPTED_DARE_KEY_SIZE = 32;

    private static Object instanceGuard = new Object();

    private DareKeyManager() {
    }

    public static DareKeyManager getInstance() {
        return instance;
    }

    /**
     * Prints each 64-bit half as 16 zero-padded lowercase hex digits, high half first. For
     * example, halves 1 and 255 give "0000000000000001" followed by "00000000000000ff", and a
     * negative half prints its two's-complement digits.
     */
    private static String getGuidStr(Common.GuidMsg guidMsg) {
        if (guidMsg == null) {
            return null;
        }
        return String.format("%016x%016x",
                guidMsg.getId640(),
                guidMsg.getId641());
    }

    private static String getGuidStr(long guids[]) {
        // guids holds the two 64-bit halves of the guid
        return String.format("%016x%016x",
                guids[0],
                guids[1]);
    }

    private static String bytesHexDump(ByteString bytStr) {
        return bytesHexDump(bytStr.toByteArray(), bytStr.size());
    }

    private static String bytesHexDump(byte[] bytes, int len) {
        // Reads the bytes as big-endian 32-bit words, so trailing bytes past a multiple of four
        // are dropped. For example, {01,02,03,04,05} yields "01020304".
        IntBuffer intBuf = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).asIntBuffer();
        int[] array = new int[intBuf.remaining()];
        intBuf.get(array);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            sb.append(String.format("%08X", array[i]));
        }
        return sb.toString();
    }

    // Formats the first 32 bytes of the key as hex
    private static String hexDump(byte[] encodedKey) {
        if (encodedKey == null) {
            return null;
        }

        IntBuffer intBuf = ByteBuffer.wrap(encodedKey).order(ByteOrder.BIG_ENDIAN).asIntBuffer();
        int[] array = new int[intBuf.remaining()];
        intBuf.get(array);

        // Needs at least 32 bytes: a shorter key leaves fewer than eight words, and indexing
        // array[7] throws ArrayIndexOutOfBoundsException.
        String format = "%08X%08X%08X%08X%08X%08X%08X%08X";
        return String.format(format, array[0], array[1], array[2], array[3], array[4], array[5], array[6], array[7]);
    }

    public ByteString getDareKeyForSp(Common.GuidMsg guidMsg) {
        if (guidMsg == null) {
            LOG.info("getDareKeyForSp: guidMsg is null.");
            return null;
        }
        // The guid travels to native code as its two 64-bit halves, in the same order that
        // getGuidStr prints them.
        long guids[] = new long[]{guidMsg.getId640(), guidMsg.getId641()};
        byte[] keyAndIv = new byte[SP_DARE_KEY_SIZE];
        // A nonzero status means no key was derived, and the method returns null rather than a
        // partly filled buffer.
        int status = CldbNative.getKeyForSpGiud(guids, keyAndIv);
        if (status != 0) {
            LOG.error("getDareKeyForSp: Failed to generate key for SP guid {}, error {}", getGuidStr(guidMsg), status);
            return null;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("getDareKeyForSp: SpGuid:{}", getGuidStr(guidMsg));
        }
        return ByteString.copyFrom(keyAndIv);
    }

    private static String keyInfoHexDump(CLDBProto.EncryptedKey encKey) {
        if (encKey == null) {
            return null;
        }

        StringBuilder keysStr = new StringBuilder();
        Set<String> keySet = new HashSet<>();
        for (ByteString byteStr : encKey.getEncryptedKeysList()) {
            String keyString = bytesHexDump(byteStr);
            // HashSet.add returns false for a hex string already seen, so repeated copies are
            // printed once, in first-seen order, and joined with ", ".
            if (keySet.add(keyString)) {
                keysStr.append(keyString + ", ");
            }
        }
        // Strip out the last comma + space
        if (keysStr.length() > 0) {
            keysStr.setLength(keysStr.length() - 2);
        }
        return keysStr.toString();
    }

    /**
     * Returns the 32-byte master key held by native code, or null when the native call reports
     * failure; callers treat null as "no master key here".
     */
    private static Security.Key getLocalDareMasterKey() {
        byte dareBytes[] = new byte[DECRYPTED_DARE_KEY_SIZE];
        if (CldbNative.getDareMasterKey(dareBytes) == 0) {
            ByteString dareKey = ByteString.copyFrom(dareBytes);
            if (dareKey != null) {
                return Security.Key.newBuilder().setKey(dareKey).build();
            }
        } else {
            LOG.error("getLocalDareMasterKey: failed to get Dare master key");
        }
        return null;
    }

    private static void shutdown(String msg) {
        // Delegates to the running CLDB with a null second argument.
        CLDBServerHolder.getInstance().getCLDB().shutdown(msg, null);
    }

    private static Spserver.ListDisksResponse fetchDiskList(long binding) {
        // Sends an empty ListDisks request to the storage pool server program over the given RPC
        // binding.
        Spserver.ListDisksRequest req = Spserver.ListDisksRequest.newBuilder().build();
        Spserver.ListDisksResponse resp = null;

        byte resp_buf[] = null;

        // No failure here is thrown to the caller: each one requests a shutdown and execution
        // continues. The method returns null when the RPC or parsing threw, or the parsed response
        // even when its status is nonzero.
        try {
            resp_buf = Rpc.sendRequest(binding,
                    Common.MapRProgramId.StoragePoolServerProgramId.getNumber(),
                    Spserver.SPSProg.ListDisksProc.getNumber(), req);
            if (resp_buf == null) {
                shutdown("Failed to fetch local SP info, fetched null.");
            }

            resp = Spserver.ListDisksResponse.parseFrom(resp_buf);
            if (resp.getStatus() != 0) {
                LOG.error("ListDisksRequest failed status:{}", (resp.getStatus()));
                shutdown("Failed to fetch local SP info.");
            }
        } catch (Exception e) {
            LOG.error("Exception during kvstore RPC op apply: ", e);
            if (resp_buf != null) {
                LOG.error("Resp size: {}", resp_buf.length);
            }
            shutdown("Failed to fetch local SP info.");
        }
        return resp;
    }

    public static String recoverDareMasterKey(DareKeyStoreInterface keyStore, Security.CredentialsMsg cldbCreds,
            long binding) {
        CLDBProto.EncryptedKey encKey = keyStore.fetchDareMasterKey();
        if (encKey == null) {
            LOG.error("Failed to recover dare master key, key store returned null");
            return null;
        }

        Spserver.ListDisksResponse dlResp = fetchDiskList(binding);
        // A null response or one with zero disk records requests a shutdown, then execution
        // carries on into decryption.
        if (dlResp == null || dlResp.getDrecCount() == 0) {
            shutdown("no disks reported in ListDisksResponse");
        }

        byte decryptedKey[] = new byte[DECRYPTED_DARE_KEY_SIZE];
        // Both arguments are serialized protobufs: the whole stored EncryptedKey with all pool
        // copies, and the full disk list. The native side fills decryptedKey with the 32-byte
        // master key.
        int status = CldbNative.decryptDareKey(encKey.toByteArray(), dlResp.toByteArray(), decryptedKey);
        if (status != 0) {
            LOG.error("recoverDareMasterKey: native decryption returned {}", status);
            return null;
        }
        // The 32 bytes become eight 8-digit words, so a successful result is 64 uppercase hex
        // characters.
        return bytesHexDump(ByteString.copyFrom(decryptedKey));
    }

    private List<String> getMissingSpsInKeyStore(DareKeyStoreInterface keyStore, CLDBProto.EncryptedKey encKey) {
        Set<String> newSps = new HashSet<>();
        List<String> cid1Sps = CLDBServerHolder.getInstance().getTableRootCidSps();

        for (String spid: cid1Sps) {
            // The pool id's characters, encoded with the platform default charset, stand in for
            // the pool guid. encryptDareKey below encodes them the same way, so both calls must
            // keep that encoding.
            byte[] spGuid = spid.getBytes();
            byte[] decryptedKey = new byte[DECRYPTED_DARE_KEY_SIZE];
            // Every attempt gets the whole stored message; a nonzero status means no stored copy
            // decrypts with this pool, so the pool counts as missing.
            int status = CldbNative.decryptDareForSp(encKey.toByteArray(), spGuid, decryptedKey);
            if (status != 0) {
                LOG.info("getMissingSpsInKeyStore(): Entry for key encrypted using sp {} not found in key store, {}",
                        spid, status);
                newSps.add(spid);
            }
        }
        // The set drops repeated pool ids but not their order, so the returned list has no
        // particular order.
        return new ArrayList<>(newSps);
    }

    /**
     * Encrypt current dare master key with all the Storage pool keys and return as a Map.
     */
    private Map<ByteString, String> getEncryptedDareKeyMap() {
        // Each map key is an encrypted copy and its value is the pool id that produced it. The
        // method returns null when the master key is unavailable, and an empty map when encryption
        // failed for every pool.
        Map<ByteString, String> encDareKeys = new HashMap<>();
        List<String> cid1Sps = CLDBServerHolder.getInstance().getTableRootCidSps();

        Security.Key dareKey = getLocalDareMasterKey();
        if (dareKey == null) {
            return null;
        }

        for (String spid: cid1Sps) {
            byte[] encryptedKey = new byte[ENCRYPTED_DARE_KEY_SIZE];
            byte[] spGuid = spid.getBytes();
            int status = CldbNative.encryptDareKey(spGuid, dareKey.getKey().toByteArray(), encryptedKey);
            if (status != 0) {
                LOG.error("getEncryptedDareKeyMap(): failed to encrypt dare master key for sp {}, status {}", spid, status);
                // A pool whose encryption fails is only logged and left out, so the store written
                // from this map holds no copy for it.
                continue;
            }
            ByteString encByteStr = ByteString.copyFrom(encryptedKey);
            encDareKeys.put(encByteStr, spid);
        }
        LOG.debug("getEncryptedDareKeyMap: returning dare keys encrypted with {} sps.", cid1Sps.size());
        return encDareKeys;
    }

    private Set<ByteString> getDarekeysFromKeyStore(DareKeyStoreInterface keyStore) {
        // Identical encrypted copies collapse in the set. A null fetch is treated as an empty
        // store, so the caller gets an empty set rather than null.
        Set<ByteString> encKeySet = new HashSet<>();
        CLDBProto.EncryptedKey encKeys = keyStore.fetchDareMasterKey();
        if (encKeys == null) {
            LOG.error("Failed to fetch encrypted dare keys from key store.");
            // Fall back to an empty key set
            encKeys = CLDBProto.EncryptedKey.newBuilder().build();
        }

        for (ByteString byteStr : encKeys.getEncryptedKeysList()) {
            byte[] encodedKey = byteStr.toByteArray();
            bytesHexDump(encodedKey, ENCRYPTED_DARE_KEY_SIZE);
            ByteString encByteStr = ByteString.copyFrom(encodedKey);
            encKeySet.add(encByteStr);
        }
        LOG.debug("getDarekeysFromKeyStore: Key store returned {} encrypted keys", encKeys.getEncryptedKeysCount());
        return encKeySet;
    }

    private void updateKeyStore(DareKeyStoreInterface keyStore, Set<ByteString> encDareKeys) {
        // Entries follow the HashSet's iteration order, and the built message replaces everything
        // previously stored.
        CLDBProto.EncryptedKey.Builder keyInfoBldr = CLDBProto.EncryptedKey.newBuilder();

        for (ByteString encKey : encDareKeys) {
            keyInfoBldr.addEncryptedKeys(encKey);
        }
        // Overwrite the key store with new key set
        CLDBProto.EncryptedKey keyInfo = keyInfoBldr.build();
        LOG.info("updateKeyStore: updated key store with num entries {}", keyInfo.getEncryptedKeysCount());
        keyStore.storeDareMasterKey(keyInfo);
    }

    /**
     * Updates key store with all the SPs in CLDB. If any of the Storage pools is not there
     * in key store, the key store is rewritten with the dare master key encrypted for all
     * current Storage pools, which drops the keys of deleted Storage pools.
     */
    public void updateKeyStore(DareKeyStoreInterface keyStore) {
        if (keyStore == null) {
            return;
        }
        // When the store returns null, newSps stays null and the missing-pool check is skipped, so
        // every current pool gets a freshly encrypted copy.
        CLDBProto.EncryptedKey encKeys = keyStore.fetchDareMasterKey();
        List<String> newSps = null;
        if (encKeys != null) {
            // first look for SPs that have no entry in the key store
            newSps = getMissingSpsInKeyStore(keyStore, encKeys);
            // With no missing pools nothing is written, even if the store still holds copies for
            // pools that are no longer in the table root container.
            if (newSps.size() == 0) {
                LOG.debug("updateKeyStore: No change in cid1 sps, key store dare keys are up-to-date.");
                return;
            }
        }
        // Nothing to do if the local Dare master key is not available.
        Map<ByteString, String> encDareKeyMap = getEncryptedDareKeyMap();
        if (encDareKeyMap == null) {
            LOG.info("updateKeyStore: skipped updating dare key store, dare master key not found");
            return;
        }
        // Writing an empty map would replace the stored copies with nothing, so an empty result
        // leaves the store untouched.
        if (encDareKeyMap.isEmpty()) {
            LOG.error("updateKeyStore: skipped updating dare key store, no sp produced an encrypted dare key");
            return;
        }
        if (LOG.isInfoEnabled()) {
            String msg;
            // A null newSps marks the path where nothing was read from the store, so the log lists
            // every pool that got a copy.
            if (newSps == null) {
                msg = "updateKeyStore: Updating dare key store, sp " + encDareKeyMap.values();
            } else {
                msg = "updateKeyStore: Updating dare key store, sp " + newSps + ", total entries " + encDareKeyMap.size();
            }
            LOG.info(msg);
        }
        updateKeyStore(keyStore, encDareKeyMap.keySet());
    }
}
