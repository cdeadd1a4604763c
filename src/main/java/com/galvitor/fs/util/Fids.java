/*
 * Formats a file id as its three numbers joined by dots, from either a protobuf FidMsg or a
 * FidInfo, giving the same text.
 */
package com.galvitor.fs.util;

import com.galvitor.fs.proto.Common;

import org.apache.hadoop.fs.FidInfo;

/**
 * Text form of file ids: cid.cinum.uniq, e.g. "2049.32.65536".
 */
public final class Fids {
  private Fids() {
  }

  public static String fidToString(Common.FidMsg fid) {
    return fid.getCid() + "." + fid.getCinum() + "." + fid.getUniq();
  }

  public static String fidToString(FidInfo fid) {
    return fid.cid + "." + fid.cinum + "." + fid.uniq;
  }
}
