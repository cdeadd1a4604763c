package com.galvitor.baseutils.fsrpcutils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

/** Takes the reply of a file-server call: init parses it, then status and message can be read. */
public interface GetMsgStatus {
    void init(byte[] data) throws InvalidProtocolBufferException;

    int GetStatus();

    MessageLite GetMsg();
}
