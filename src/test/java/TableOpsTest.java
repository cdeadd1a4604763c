/*
 * Runs TableOps' basic CRUD routine on an HBase configuration, with the local data directory
 * inside a temporary folder shared by the class. The native library directory falls back to
 * target/native when no native.dir property is given.
 */
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** TableOps' create/put/get/scan/delete/mutate/increment/checkAndPut/append run on a path-named table. */
public class TableOpsTest {
  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void basicCrudOnAPathTable() throws Exception {
    System.setProperty("galvitor.native.dir", System.getProperty("native.dir", "target/native"));
    System.setProperty("maprfs.local.dir", dir.getRoot().getAbsolutePath());
    Configuration conf = HBaseConfiguration.create();
    TableOps.TestBasicCRUD(conf);
  }
}
