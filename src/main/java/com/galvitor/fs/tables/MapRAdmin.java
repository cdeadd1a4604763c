package com.galvitor.fs.tables;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRTabletScanner;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.tables.impl.IndexDescImpl;
import com.galvitor.fs.tables.impl.IndexFieldDescImpl;
import com.galvitor.fs.util.Fids;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.fs.Path;
import org.yaml.snakeyaml.Yaml;

/**
 * Table administration through a file system client: row counts, column family permissions and
 * external indexes.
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

  /**
   * The external indexes of the table, from its external replicas with an Elasticsearch config (a
   * file named *.es): one index per comma-separated group of the replica's indexed fields, whose
   * fields are separated by semicolons (a field without a column is a whole family). The families
   * a group does not index whole are its covered fields.
   */
  public Collection<IndexDesc> getTableExternalIndexes(Path tablePath, boolean refreshNow) throws IOException {
    List<String> families = new ArrayList<String>();
    for (Dbserver.SchemaFamily sf : maprfs.listColumnFamily(tablePath)) {
      families.add(sf.getName());
    }
    List<IndexDesc> indexes = new ArrayList<IndexDesc>();
    for (Dbserver.TableReplicaDesc rd : maprfs.listTableReplicas(tablePath, false, refreshNow, false).getReplicasList()) {
      if (!rd.getExternal() || !rd.getTablePath().endsWith(".es")) {
        continue;
      }
      Map<?, ?> conf;
      try (InputStream in = maprfs.open(new Path(rd.getTablePath()))) {
        conf = (Map<?, ?>) new Yaml().load(in);
      }
      for (String group : rd.getIndexedFields().split(",")) {
        IndexDescImpl.Builder b = new IndexDescImpl.Builder().setExternal(true).setDisabled(rd.getIsPaused())
            .setSystemName("elastic").setClusterName((String) conf.get("es.target.name"))
            .setIndexName(conf.get("es.index.name") + "/" + conf.get("es.index.type"));
        Set<String> whole = new HashSet<String>();
        for (String field : group.split(";")) {
          if (!(field = field.trim()).isEmpty()) {
            b.addIndexedField(new IndexFieldDescImpl(field, IndexFieldDesc.Order.Asc, false));
            whole.add(field);
          }
        }
        if (whole.isEmpty()) {
          continue;
        }
        for (String family : families) {
          if (!whole.contains(family)) {
            b.addCoveredFields(new IndexFieldDescImpl(family, IndexFieldDesc.Order.None, false));
          }
        }
        indexes.add(b.build());
      }
    }
    return indexes;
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
