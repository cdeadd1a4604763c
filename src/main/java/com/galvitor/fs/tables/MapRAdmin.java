package com.galvitor.fs.tables;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRTabletScanner;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.util.Fids;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.Path;

/**
 * Table administration through a file system client: row counts and column family permissions.
 */
public class MapRAdmin {
  private final MapRFileSystem maprfs;

  public MapRAdmin(MapRFileSystem maprfs) {
    this.maprfs = maprfs;
  }

  /** The rows of the table, summed over its tablets. */
  public long getNumRows(Path tablePath) throws IOException {
    long rows = 0;
    MapRTabletScanner scanner = maprfs.getTabletScanner(tablePath);
    for (List<Dbserver.TabletDesc> set; (set = scanner.nextSet()) != null; ) {
      for (Dbserver.TabletDesc tablet : set) {
        rows += tablet.getSpaceUsage().getNumRows();
      }
    }
    return rows;
  }

  /** The rows of the table's index with the fid (cid.cinum.uniq). */
  public long getNumRows(Path tablePath, String indexFid) throws IOException {
    for (Dbserver.TableReplicaDesc rd : maprfs.listTableIndexes(tablePath, false, false, true).getReplicasList()) {
      if (rd.hasSiInfo() && indexFid.equalsIgnoreCase(Fids.fidToString(rd.getSiInfo().getIndexFid()))) {
        return getNumRows(new Path(rd.getTablePath()));
      }
    }
    throw new IOException("No index " + indexFid + " on table " + tablePath);
  }

  /** Replaces the access expressions of the family with the given ones. */
  public void setFamilyPermissions(Path tablePath, String family, CFPermissions perms) throws IOException {
    Dbserver.SchemaFamily current = null;
    for (Dbserver.SchemaFamily sf : maprfs.listColumnFamily(tablePath)) {
      if (sf.getName().equals(family)) {
        current = sf;
      }
    }
    if (current == null) {
      throw new IOException("No column family " + family + " in table " + tablePath);
    }
    Dbserver.SchemaFamily.Builder b = current.toBuilder().clearAces();
    for (Map.Entry<String, String> e : perms.getCFPermissions().entrySet()) {
      b.addAces(Dbserver.SchemaFamily.FamilyAce.newBuilder().setPermission(e.getKey()).setExpr(e.getValue()));
    }
    for (Map.Entry<String, Map<String, String>> c : perms.getColPermissions().entrySet()) {
      for (Map.Entry<String, String> e : c.getValue().entrySet()) {
        b.addAces(Dbserver.SchemaFamily.FamilyAce.newBuilder().setColumn(c.getKey())
            .setPermission(e.getKey()).setExpr(e.getValue()));
      }
    }
    maprfs.modifyColumnFamily(tablePath, family, b.build());
  }
}
