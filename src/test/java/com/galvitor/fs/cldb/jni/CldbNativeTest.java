/*
 * Drives the native file-server work store through CldbNative's static calls. initFSWorkStore
 * returns a long handle that every later call takes. A serialized FileServerCommand is queued for
 * container 2049, read back through getFSWorkCmds, and then cleared.
 */
package com.galvitor.fs.cldb.jni;

import static org.junit.Assert.*;

import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand.FileServerWork;
import java.io.File;
import org.junit.BeforeClass;
import org.junit.Test;

public class CldbNativeTest {
  @BeforeClass
  public static void load() {
    System.load(new File(System.getProperty("native.dir", "target/native"), "libCldbNative.so").getAbsolutePath());
  }

  @Test
  public void commandForFileServerComesBackAndIsGoneAfterClear() throws Exception {
    long store = CldbNative.initFSWorkStore(7);
    byte[] cmd = FileServerCommand.newBuilder().setWork(FileServerWork.SERVER_RESYNC).setContainerId(2049)
        .buildPartial().toByteArray();
    // The command's byte length and its work type number go alongside the bytes, and the last two
    // arguments are zero here.
    assertTrue(CldbNative.addFSCommand(store, 2049, cmd, cmd.length, FileServerWork.SERVER_RESYNC.getNumber(), 0, 0));

    byte[][] got = CldbNative.getFSWorkCmds(store, 2049, 65536, 10);
    assertEquals(1, got.length);
    assertEquals(FileServerWork.SERVER_RESYNC, FileServerCommand.parseFrom(got[0]).getWork());

    CldbNative.clearFileServerContainerWorkUnit(store, 2049);
    assertNull(CldbNative.getFileServerContainerWorkUnit(store, 2049));
    // After the clear, both the work unit and the command list for the container come back as null
    // rather than as empty values.
    assertNull(CldbNative.getFSWorkCmds(store, 2049, 65536, 10));
  }
}
