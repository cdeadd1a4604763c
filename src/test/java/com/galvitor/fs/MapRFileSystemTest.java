/*
 * Runs the file system through Hadoop's FileSystem API, with the maprfs scheme mapped to the file
 * system class and caching off. Data lives in the class's temporary folder. All tests share the
 * one FileSystem opened in the class setup. They cover file I/O, volume mounts and links, table
 * upstreams and volume snapshots; volume calls return integer codes, 0 on success. The last tests
 * drive the FsPeck and ManyFilesTest tools through their main methods.
 */
package com.galvitor.fs;

import static org.junit.Assert.*;

import com.galvitor.fs.proto.Dbserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file system through Hadoop's FileSystem API (fs.maprfs.impl) over the native stand-in. */
public class MapRFileSystemTest {
  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();
  private static FileSystem fs;

  @BeforeClass
  public static void open() throws Exception {
    System.setProperty("galvitor.native.dir", System.getProperty("native.dir", "target/native"));
    System.setProperty("maprfs.local.dir", dir.getRoot().getAbsolutePath());
    Configuration conf = new Configuration();
    conf.set("fs.maprfs.impl", MapRFileSystem.class.getName());
    // With the cache off, FileSystem.get builds a fresh instance for these settings instead of
    // returning one cached earlier in the same JVM.
    conf.setBoolean("fs.maprfs.impl.disable.cache", true);
    fs = FileSystem.get(java.net.URI.create("maprfs:///"), conf);
  }

  private static String read(Path p) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try (InputStream in = fs.open(p)) {
      byte[] buf = new byte[5000];
      // Reads in 5000-byte chunks until read returns no bytes; the 27000-byte file takes six
      // reads.
      for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
    }
    return b.toString("UTF-8");
  }

  @Test
  public void createWriteReadListRenameDelete() throws Exception {
    // 27 characters times 1000 is 27000 ASCII bytes, so text.length() equals the byte length
    // checked below.
    String text = "maprfs data spanning pages ".repeat(1000);
    assertTrue(fs.mkdirs(new Path("/a/b")));
    try (FSDataOutputStream out = fs.create(new Path("/a/b/f"))) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(text, read(new Path("/a/b/f")));
    FileStatus st = fs.getFileStatus(new Path("/a/b/f"));
    assertEquals(text.length(), st.getLen());
    assertFalse(st.isDirectory());
    try (FSDataOutputStream out = fs.append(new Path("/a/b/f"))) {
      out.write("tail".getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(text + "tail", read(new Path("/a/b/f")));
    BlockLocation[] locs = fs.getFileBlockLocations(st, 0, st.getLen());
    // The whole file is reported as a single block location.
    assertEquals(1, locs.length);
    assertTrue(fs.rename(new Path("/a/b/f"), new Path("/a/g")));
    FileStatus[] list = fs.listStatus(new Path("/a"));
    // After f moves up, /a holds directory b and file g.
    assertEquals(2, list.length);
    assertTrue(fs.delete(new Path("/a"), true));
    assertFalse(fs.exists(new Path("/a")));
  }

  @Test
  public void volumeMountAndUnmount() throws Exception {
    MapRFileSystem mfs = (MapRFileSystem) fs;
    assertEquals(0, mfs.mountVolume(null, "vol1", "/vols/v1", null));
    assertTrue(fs.getFileStatus(new Path("/vols/v1")).isDirectory());
    assertEquals(0, mfs.unmountVolume(null, "vol1", "/vols/v1", null, 0, 0, 0));
    assertFalse(fs.exists(new Path("/vols/v1")));
  }

  @Test
  public void volumeLinkAndMountPath() throws Exception {
    MapRFileSystem mfs = (MapRFileSystem) fs;
    assertEquals(0, mfs.mountVolume(null, "vol2", "/vols/v2", null));
    try (FSDataOutputStream out = fs.create(new Path("/vols/v2/f"))) {
      out.write("in vol2".getBytes(StandardCharsets.UTF_8));
    }
    // Makes /link2 a link to vol2; reads through the link must reach the file written inside the
    // volume.
    assertEquals(0, mfs.createVolLink(null, "vol2", new Path("/link2"), false, false));
    MapRFileStatus st = mfs.getMapRFileStatus(new Path("/link2"));
    // The link type reads 1 both from the direct status and from the directory listing.
    assertEquals(1, st.getVolLinkAttrType());
    assertEquals("vol2", st.getVolName());
    MapRFileStatus listed = java.util.Arrays.stream(mfs.listStatus(new Path("/")))
        .filter(s -> s.getPath().getName().equals("link2")).findFirst().get();
    assertEquals(1, listed.getVolLinkAttrType());
    assertEquals("in vol2", read(new Path("/link2/f")));
    // The link's fid resolves back to vol2's mount path, while an unknown fid resolves to null.
    assertEquals("/vols/v2", mfs.getMountPathFid(st.getFidStr()));
    MapRFileStatus vols = mfs.getMapRFileStatus(new Path("/vols"));
    // The cid, cinum and uniq of a directory's status also resolve to its path.
    assertEquals("/vols", mfs.getMountPath(null, null, vols.getCid(), vols.getCinum(), vols.getUniq()));
    assertNull(mfs.getMountPathFid("1.2.3"));
    assertEquals(0, mfs.deleteVolLink(null, "/link2"));
    assertFalse(fs.exists(new Path("/link2")));
    assertEquals("in vol2", read(new Path("/vols/v2/f")));
    // Linking to an unknown volume returns 2 and leaves no entry at /link3.
    assertEquals(2, mfs.createVolLink(null, "novol", new Path("/link3"), false, false));
    assertFalse(fs.exists(new Path("/link3")));
  }

  @Test
  public void tableUpstreamListedAndRemoved() throws Exception {
    MapRFileSystem mfs = (MapRFileSystem) fs;
    mfs.createTable(new Path("/up/a"));
    mfs.createTable(new Path("/up/b"));
    // Adding /up/b as a replica of /up/a records /up/a as the upstream of /up/b.
    mfs.addTableReplica(new Path("/up/a"), Dbserver.TableReplicaDesc.newBuilder().setClusterName("c2")
        .setTablePath("/up/b").build(), null);
    Dbserver.TableUpstreamListResponse up = mfs.listTableUpstreams(new Path("/up/b"));
    assertEquals("/up/a", up.getUpstreams(0).getTablePath());
    mfs.removeTableUpstream(new Path("/up/b"), up.getUpstreams(0));
    assertEquals(0, mfs.listTableUpstreams(new Path("/up/b")).getUpstreamsCount());
    // Removing the same upstream a second time must throw; only the "(2)" ending of its message is
    // checked.
    IOException e = assertThrows(IOException.class,
        () -> mfs.removeTableUpstream(new Path("/up/b"), up.getUpstreams(0)));
    assertTrue(e.getMessage(), e.getMessage().endsWith("(2)"));
  }

  @Test
  public void volumeSnapshotsKeepTheirMomentReadOnly() throws Exception {
    MapRFileSystem mfs = (MapRFileSystem) fs;
    assertEquals(0, mfs.mountVolume(null, "snapvol", "/sv", null));
    // f is rewritten on each pass. Snapshots s1 and s2 are taken after the first two writes, so
    // each keeps the content of its own moment.
    for (String s : new String[] {"s1", "s2", "live"}) {
      try (FSDataOutputStream out = fs.create(new Path("/sv/f"))) {
        out.write(s.getBytes(StandardCharsets.UTF_8));
      }
      if (!s.equals("live")) assertEquals(0, mfs.createSnapshot(null, "snapvol", 0, 0, s, false, null));
    }
    assertEquals("s1", read(new Path("/sv/.snapshot/s1/f")));
    assertEquals("s2", read(new Path("/sv/.snapshot/s2/f")));
    assertEquals("live", read(new Path("/sv/f")));
    // A snapshot view has no nested .snapshot directory.
    assertFalse(fs.exists(new Path("/sv/.snapshot/s2/.snapshot")));
    // Both creating a file and setting an xattr inside a snapshot must throw IOException.
    assertThrows(IOException.class, () -> fs.create(new Path("/sv/.snapshot/s1/f")));
    assertThrows(IOException.class, () -> fs.setXAttr(new Path("/sv/.snapshot/s1/f"), "user.k", new byte[] {1}));
    assertEquals(17, mfs.createSnapshot(null, "snapvol", 0, 0, "s1", false, null));   // EEXIST
    assertEquals(2, mfs.createSnapshot(null, "novol", 0, 0, "s1", false, null));      // ENOENT
    assertEquals(22, mfs.createSnapshot(null, "", 0, 0, "s1", false, null));         // EINVAL: names no volume
  }

  @Test
  public void fsPeckVerifiesWritesLongerThanItsBuffer() throws Exception {
    // Only completion is checked: the test passes if main returns without throwing.
    FsPeck.main(new String[] {"-n", "300", "-s", "11", "-e", "4000000", "/peck"});
  }

  @Test
  public void fsPeckGoesOnAfterAFailedSnapshotCreate() throws Exception {
    FsPeck.main(new String[] {"-n", "300", "-s", "11", "-S", "2", "/peckS"});
  }

  @Test(timeout = 120000)
  public void manyFilesTestWithMoreThreadsThanFilesEnds() throws Exception {
    // The timeout fails the test if the run has not ended within 120000 ms, two minutes.
    ManyFilesTest.main(new String[] {"/mf", "2", "4"});
  }
}
