/*
 * Holds the reply of one file-server RPC, parsed into the protobuf response type chosen by MsgType
 * at construction. init parses the reply bytes into the one field for that type. GetStatus and
 * GetMsg read that same field, so they depend on init having succeeded first. Operation creates
 * one with kvStoreMultiOp and casts GetMsg to KvStoreMultiopResponse.
 */
package com.galvitor.fs.cldbs3server.store;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.fsrpcutils.GetMsgStatus;
import com.galvitor.fs.proto.Fileserver.CreateKvstoreResponse;
import com.galvitor.fs.proto.Fileserver.GetattrResponse;
import com.galvitor.fs.proto.Fileserver.KvStoreMultiopResponse;
import com.galvitor.fs.proto.Fileserver.KvstoreGetKeyResponse;
import com.galvitor.fs.proto.Fileserver.KvstoreLookupNearResponse;
import com.galvitor.fs.proto.Fileserver.KvstoreLookupResponse;
import com.galvitor.fs.proto.Fileserver.KvstoreScanResponse;
import com.galvitor.fs.proto.Fileserver.MkdirResponse;
import com.galvitor.fs.proto.Fileserver.PathWalkPlusResponse;
import com.galvitor.fs.proto.Fileserver.PathWalkResponse;
import com.galvitor.fs.proto.Fileserver.VolDeleteMarkerAddResponse;

public class S3ServerGetMsgStatus implements GetMsgStatus {
    /**
     * Fixed at construction; it chooses the branch in init, GetStatus and GetMsg alike.
     */
    private MsgType type;

    /**
     * Each constant pairs with one response field and one parse type. A new constant needs a case
     * in all three switches; without them init does nothing, GetStatus returns -1 and GetMsg
     * returns null.
     */
    public static enum MsgType {
          pathWalk,
          pathWalkPlus,
          mkdir,
          createKvStore,
          kvStoreLookup,
          kvStoreLookupNear,
          kvStoreGetKey,
          getAttr,
          kvStoreMultiOp,
          kvStoreScan,
          volDeleteMarker
    };

    /**
     * Only the field that matches type is ever assigned; the rest stay null.
     */
    private PathWalkResponse pathWalkResp;
    private PathWalkPlusResponse pathWalkPlusResp;
    private MkdirResponse mkdirResp;
    private CreateKvstoreResponse createKvStoreResp;
    private KvstoreLookupResponse kvStoreLookupResp;
    private KvstoreLookupNearResponse kvStoreLookupNearResp;
    private KvstoreGetKeyResponse kvStoreGetKeyResp;
    private GetattrResponse getAttrResponse;
    private KvStoreMultiopResponse kvMultiOpResp;
    private KvstoreScanResponse kvStoreScanResp;
    private VolDeleteMarkerAddResponse volDeleteMarkerResp;

    public S3ServerGetMsgStatus(MsgType type) {
        this.type = type;
    }

    /**
     * parseFrom throws InvalidProtocolBufferException on malformed bytes and leaves the field
     * unset. Each case returns, so no other field is touched.
     */
    public void init(byte[] data) throws InvalidProtocolBufferException {
        switch (type) {
          case pathWalk: { 
            pathWalkResp = PathWalkResponse.parseFrom(data); 
            return;
          }
          case pathWalkPlus: {
            pathWalkPlusResp = PathWalkPlusResponse.parseFrom(data);
            return;
          }
          case mkdir: {
            mkdirResp = MkdirResponse.parseFrom(data);
            return;
          }
          case createKvStore: {
            createKvStoreResp = CreateKvstoreResponse.parseFrom(data);
            return;
            }
          case kvStoreLookup: {
            kvStoreLookupResp = KvstoreLookupResponse.parseFrom(data);
            return;
          }
          case kvStoreLookupNear: { 
            kvStoreLookupNearResp = KvstoreLookupNearResponse.parseFrom(data);
            return;
          }
          case kvStoreGetKey : {
            kvStoreGetKeyResp = KvstoreGetKeyResponse.parseFrom(data);
            return;
          }
          case getAttr: {
            getAttrResponse = GetattrResponse.parseFrom(data);
            return;
          }
          case kvStoreMultiOp: {
            kvMultiOpResp = KvStoreMultiopResponse.parseFrom(data);
            return;
          }
          case kvStoreScan: {
            kvStoreScanResp = KvstoreScanResponse.parseFrom(data);
            return;
          }
          case volDeleteMarker: {
            volDeleteMarkerResp = VolDeleteMarkerAddResponse.parseFrom(data);
            return;
          }
        }
    }

    /**
     * Before a successful init the matching field is null, so this throws NullPointerException.
     * The -1 is reached only for a type with no case here.
     */
    public int GetStatus() {
        switch (type) {
          case pathWalk : return pathWalkResp.getStatus();
          case pathWalkPlus : return pathWalkPlusResp.getStatus();
          case mkdir : return mkdirResp.getStatus();
          case createKvStore: return createKvStoreResp.getStatus();
          case kvStoreLookup: return kvStoreLookupResp.getStatus();
          case kvStoreLookupNear: return kvStoreLookupNearResp.getStatus();  
          case kvStoreGetKey : return kvStoreGetKeyResp.getStatus();  
          case getAttr : return getAttrResponse.getStatus(); 
          case kvStoreMultiOp : return kvMultiOpResp.getStatus();
          case kvStoreScan : return kvStoreScanResp.getStatus();
          case volDeleteMarker: return volDeleteMarkerResp.getStatus();
        }
        return -1;
    }

    /**
     * The caller must cast the result to the response class that matches the type; it returns null
     * if init has not set the field.
     */
    public MessageLite GetMsg() {
        switch (type) {
          case pathWalk : return pathWalkResp;
          case pathWalkPlus: return pathWalkPlusResp;
          case mkdir: return mkdirResp;
          case createKvStore: return createKvStoreResp;
          case kvStoreLookup: return kvStoreLookupResp;
          case kvStoreLookupNear: return kvStoreLookupNearResp;
          case kvStoreGetKey : return kvStoreGetKeyResp;
          case getAttr : return getAttrResponse; 
          case kvStoreMultiOp : return kvMultiOpResp;
          case kvStoreScan : return kvStoreScanResp;
          case volDeleteMarker: return volDeleteMarkerResp;
        }
        return null;
    }
}
