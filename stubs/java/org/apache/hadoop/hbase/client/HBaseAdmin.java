// Stand-in for the vendor's path-aware HBase admin: tables named by path, created, found and removed through the project's file-system client.
package org.apache.hadoop.hbase.client;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Dbserver;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseAdmin implements Closeable {
  private final MapRFileSystem fs = new MapRFileSystem();

  public HBaseAdmin(Configuration conf) throws IOException {
    fs.initialize(URI.create("maprfs:///"), conf);
  }

  public boolean tableExists(String tableName) throws IOException {
    Path p = new Path(tableName);
    return fs.exists(p) && fs.isTable(p);
  }

  public boolean tableExists(byte[] tableName) throws IOException {
    return tableExists(Bytes.toString(tableName));
  }

  public void createTable(HTableDescriptor desc) throws IOException {
    createTable(desc, null);
  }

  /** The table with a tablet boundary at each split key, and the descriptor's families. */
  public void createTable(HTableDescriptor desc, byte[][] splitKeys) throws IOException {
    if (tableExists(desc.getNameAsString())) {
      throw new TableExistsException(desc.getNameAsString());
    }
    Path p = new Path(desc.getNameAsString());
    fs.createTable(p, splitKeys);
    for (HColumnDescriptor f : desc.getColumnFamilies()) {
      fs.createColumnFamily(p, f.getNameAsString(),
          Dbserver.SchemaFamily.newBuilder().setName(f.getNameAsString()).build());
    }
  }

  /** Path tables are always served: disabling only checks the table is there. */
  public void disableTable(String tableName) throws IOException {
    if (!tableExists(tableName)) throw new TableNotFoundException(tableName);
  }

  public void deleteTable(String tableName) throws IOException {
    if (!tableExists(tableName)) throw new TableNotFoundException(tableName);
    fs.delete(new Path(tableName), false);
  }

  @Override
  public void close() throws IOException {
    fs.close();
  }
}
