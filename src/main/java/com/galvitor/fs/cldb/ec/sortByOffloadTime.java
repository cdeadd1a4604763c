/*
 * Orders queued volumes by their latest offload-related time, newest first. Each comparison reads
 * the current task from TierTaskStore. The time used is an OFFLOAD task's start time, another op's
 * last offload start time, or the volume's creation time when there is no task or op.
 */
package com.galvitor.fs.cldb.ec;

import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.proto.CLDBProto.OffloadTask;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeTierOp;
import com.galvitor.fs.cldb.tier.TierTaskStore;

import java.util.Comparator;

class sortByOffloadTime implements Comparator<VolumeInfoInMemory>
{
  @Override
  public int compare(VolumeInfoInMemory volInfo1, VolumeInfoInMemory volInfo2) {
    long vol1OffloadTime = getVolLastOffloadTime(volInfo1);
    long vol2OffloadTime = getVolLastOffloadTime(volInfo2);

    // Equal times compare as 0, so a TreeSet treats such volumes as the same element.
    if (vol1OffloadTime == vol2OffloadTime) {
      return 0;
    } else if (vol2OffloadTime < vol1OffloadTime) {
      return -1;
    } else {
      return 1;
    }
  }

  private long getVolLastOffloadTime(VolumeInfoInMemory volInfo) {
    OffloadTask offloadTask  = TierTaskStore.getInstance().offloadRecallTaskLookup(volInfo.getVolumeProperties().getVolumeId());
    long volLastOffloadTime = 0;

    if (offloadTask != null && offloadTask.hasOp()) {
      if (offloadTask.getOp() == VolumeTierOp.OFFLOAD) {
        volLastOffloadTime = offloadTask.getStartTime();
      } else {
        volLastOffloadTime = offloadTask.getLastOffloadStartTime();
      }
    } else {
      volLastOffloadTime = volInfo.getVolumeProperties().getCreateTime();
    }

    return volLastOffloadTime;
  }
}
