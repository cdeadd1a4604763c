package com.galvitor.volumemirror;

import com.galvitor.fs.proto.Common;

/**
 * A container of a mirror volume with the uuid of the volume that created it.
 */
public class CreatorContainerIdentifier {
  private final int cid;
  private final Common.GuidMsg uuid;

  public CreatorContainerIdentifier(int cid, Common.GuidMsg uuid) {
    this.cid = cid;
    this.uuid = uuid;
  }

  public int getCid() {
    return cid;
  }

  public Common.GuidMsg getUuid() {
    return uuid;
  }
}
