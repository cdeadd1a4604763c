/*
 * Administers document tables through one file system client, opened in the constructor and closed
 * in close(). createTable makes the table, marks it JSON, sets bulk load, and then adds or
 * modifies each family. alterTable checks that every family exists before it changes anything.
 * Failed checks throw OpNotPermittedException or TableExistsException directly, while any
 * IOException from the client becomes a DBException subtype through ExceptionHandler.
 * getTableIndexes rebuilds index descriptions from the server's replica list.
 */
package com.galvitor.db.impl;

import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.Table;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.db.exceptions.OpNotPermittedException;
import com.galvitor.db.exceptions.TableExistsException;
import com.galvitor.db.impl.index.IndexDescImpl;
import com.galvitor.db.impl.index.IndexFieldDescImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.util.Fids;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.ojai.FieldPath;

/**
 * Creates, describes, changes and deletes document tables and their column families through
 * the file system client.
 */
public class AdminImpl implements Closeable {
  /**
   * Used only to open the table returned by createTable.
   */
  private final Configuration conf;
  private final MapRFileSystem maprfs;

  public AdminImpl(Configuration conf) throws DBException {
    this.conf = conf;
    try {
      // Opens the client at the root of its scheme with the given configuration; an IOException
      // here is reported as the operation newAdmin().
      maprfs = new MapRFileSystem();
      maprfs.initialize(URI.create("maprfs:///"), conf);
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "newAdmin()");
    }
  }

  public Table createTable(String tablePath) throws DBException {
    return createTable(new Path(tablePath));
  }

  public Table createTable(Path tablePath) throws DBException {
    return createTable(new TableDescriptorImpl(tablePath));
  }

  public Table createTable(TableDescriptor desc) throws DBException {
    return createTable(desc, (String[]) null);
  }

  /**
   * A new table of the descriptor's families (the default family alone when it names none),
   * split into tablets at the given keys. A TTL is taken only by a table of one family.
   */
  public Table createTable(TableDescriptor desc, String[] splitKeys) throws DBException {
    Path path = desc.getPath();
    // The TTL rule is checked before the table is touched. With two or more families, any family
    // whose TTL is set and non-zero is refused. A single family may carry a TTL, and a TTL of 0
    // passes in every case.
    if (desc.getFamilies().size() > 1) {
      for (FamilyDescriptor f : desc.getFamilies()) {
        if (f.hasTTL() && f.getTTL() != 0) {
          throw new OpNotPermittedException("createTable(" + path + "): TTL cannot be set on a table with several families");
        }
      }
    }
    try {
      // Any existing path is refused, not only a table. This TableExistsException is not an
      // IOException, so it passes the catch below unchanged.
      if (maprfs.exists(path)) {
        throw new TableExistsException("Table " + path + " exists");
      }
      byte[][] splits = null;
      // Keys are encoded as UTF-8 in the given order; when splitKeys is null, null goes to the
      // client.
      if (splitKeys != null) {
        splits = new byte[splitKeys.length][];
        for (int i = 0; i < splitKeys.length; i++) {
          splits[i] = splitKeys[i].getBytes(StandardCharsets.UTF_8);
        }
      }
      maprfs.createTable(path, null, splits);
      // The table is marked JSON and given the descriptor's bulk-load flag before any family is
      // added.
      maprfs.modifyTableAttr(path, Dbserver.TableAttr.newBuilder().setJson(true)
          .setBulkLoad(desc.isBulkLoad()).build());
      List<FamilyDescriptor> families = desc.getFamilies();
      // Families named "a" and "b" leave hasDefault false, so the default family is added ahead of
      // them. With no families at all, only the default family is added.
      boolean hasDefault = false;
      for (FamilyDescriptor f : families) {
        hasDefault |= Constants.DEFAULT_FAMILY.equals(f.getName());
      }
      if (!hasDefault) {
        addFamily(path, MapRDBImpl.newDefaultFamilyDescriptor());
      }
      // addFamily below modifies a family the table already lists and creates the rest, so a
      // descriptor naming the default family updates that family rather than creating a second
      // one.
      for (FamilyDescriptor f : families) {
        addFamily(path, f);
      }
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "createTable(" + path + ")");
    }
    return MapRDBImpl.getTable(conf, path);
  }

  /**
   * Builds the server schema of a family from its name and JSON path. A null or empty path becomes
   * "", which getTableDescriptor reads back as FieldPath.EMPTY.
   */
  private static Dbserver.SchemaFamily schema(FamilyDescriptor f) {
    FieldPath fp = f.getJsonFieldPath();
    return Dbserver.SchemaFamily.newBuilder().setName(f.getName())
        .setJsonFamilyPath(fp == null || fp.equals(FieldPath.EMPTY) ? "" : fp.asPathString()).build();
  }

  /**
   * Works as an upsert by name: it lists the table's families on every call, modifies the one with
   * a matching name, or creates the family when none matches.
   */
  private void addFamily(Path path, FamilyDescriptor f) throws IOException {
    for (Dbserver.SchemaFamily sf : maprfs.listColumnFamily(path)) {
      if (sf.getName().equals(f.getName())) {
        maprfs.modifyColumnFamily(path, f.getName(), schema(f));
        return;
      }
    }
    maprfs.createColumnFamily(path, f.getName(), schema(f));
  }

  /** Deletes the table; false when there is no table at the path. */
  public boolean deleteTable(String tablePath) throws DBException {
    return deleteTable(new Path(tablePath));
  }

  public boolean deleteTable(Path tablePath) throws DBException {
    try {
      // exists runs first, so a missing path yields false without any delete call; otherwise the
      // result of delete is returned.
      return maprfs.exists(tablePath) && maprfs.delete(tablePath);
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "deleteTable(" + tablePath + ")");
    }
  }

  public boolean tableExists(String tablePath) throws DBException {
    return tableExists(new Path(tablePath));
  }

  public boolean tableExists(Path tablePath) throws DBException {
    try {
      // A path that exists but is not a table gives false, and a missing path gives false without
      // calling isTable.
      return maprfs.exists(tablePath) && maprfs.isTable(tablePath);
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "tableExists(" + tablePath + ")");
    }
  }

  public TableDescriptor getTableDescriptor(String tablePath) throws DBException {
    return getTableDescriptor(new Path(tablePath));
  }

  public TableDescriptor getTableDescriptor(Path tablePath) throws DBException {
    try {
      TableDescriptor desc = new TableDescriptorImpl(tablePath);
      // Only the bulk-load flag and each family's name and JSON path are read back; a stored ""
      // path becomes FieldPath.EMPTY, and any other path is parsed.
      desc.setBulkLoad(maprfs.getTableAttr(tablePath).getBulkLoad());
      for (Dbserver.SchemaFamily sf : maprfs.listColumnFamily(tablePath)) {
        desc.addFamily(MapRDBImpl.newFamilyDescriptor(sf.getName(),
            sf.getJsonFamilyPath().isEmpty() ? FieldPath.EMPTY : FieldPath.parseFrom(sf.getJsonFamilyPath())));
      }
      return desc;
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "getTableDescriptor(" + tablePath + ")");
    }
  }

  /** Takes the descriptor's table attributes and changes its families; a family is added by addFamily only. */
  public void alterTable(TableDescriptor desc) throws DBException {
    Path path = desc.getPath();
    try {
      // All named families are checked before the attribute change, so a missing family throws
      // while the table is still untouched by this call.
      List<String> names = new ArrayList<>();
      for (Dbserver.SchemaFamily sf : maprfs.listColumnFamily(path)) {
        names.add(sf.getName());
      }
      for (FamilyDescriptor f : desc.getFamilies()) {
        if (!names.contains(f.getName())) {
          throw new OpNotPermittedException("alterTable(" + path + "): family " + f.getName() + " is not in the table; use addFamily");
        }
      }
      // The current attributes are rebuilt with only bulk load changed, so the others, such as the
      // JSON flag, keep their values.
      Dbserver.TableAttr attr = maprfs.getTableAttr(path);
      maprfs.modifyTableAttr(path, attr.toBuilder().setBulkLoad(desc.isBulkLoad()).build());
      for (FamilyDescriptor f : desc.getFamilies()) {
        addFamily(path, f);
      }
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "alterTable(" + path + ")");
    }
  }

  /**
   * Creates the family outright, with no existence check; whatever the client raises for a taken
   * name goes through ExceptionHandler.
   */
  public void addFamily(String tablePath, FamilyDescriptor family) throws DBException {
    try {
      maprfs.createColumnFamily(new Path(tablePath), family.getName(), schema(family));
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "addFamily(" + tablePath + ")");
    }
  }

  public void alterFamily(String tablePath, String familyName, FamilyDescriptor family) throws DBException {
    if (Constants.DEFAULT_FAMILY.equals(familyName)) {
      throw new OpNotPermittedException("alterFamily(" + tablePath + "): the default family cannot be altered");
    }
    try {
      // An unnamed descriptor takes familyName, so altering family "b" with it yields a schema
      // named "b". A named descriptor keeps its own name in the schema, while familyName still
      // picks which family is modified.
      FamilyDescriptor f = family.clone();
      if (!f.hasName()) {
        f.setName(familyName);
      }
      maprfs.modifyColumnFamily(new Path(tablePath), familyName, schema(f));
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "alterFamily(" + tablePath + ", " + familyName + ")");
    }
  }

  public void deleteFamily(String tablePath, String familyName) throws DBException {
    deleteFamily(new Path(tablePath), familyName);
  }

  /** A document table's families stay with it: deleting one is refused. */
  public void deleteFamily(Path tablePath, String familyName) throws DBException {
    throw new OpNotPermittedException("deleteFamily(" + tablePath + ", " + familyName + "): column family delete is not permitted");
  }

  /**
   * The secondary indexes of the table: each of its replicas that carries index info, with the
   * index fields named by their JSON paths. refreshNow asks the server for its current state.
   */
  public Collection<IndexDesc> getTableIndexes(Path tablePath, boolean refreshNow) throws DBException {
    try {
      // Maps each family id to its name so that an index field's family id can be turned back into
      // a name.
      List<Dbserver.ColumnFamilyAttr> cfAttrs = maprfs.listColumnFamily(tablePath, false, true);
      Map<Integer, String> familyNames = new HashMap<>();
      for (Dbserver.ColumnFamilyAttr attr : cfAttrs) {
        familyNames.put(attr.getSchFamily().getId(), attr.getSchFamily().getName());
      }
      List<IndexDesc> indexes = new ArrayList<>();
      // refreshNow is passed through to the listing. Replicas without index info are skipped, so a
      // table with no secondary index gives an empty collection.
      for (Dbserver.TableReplicaDesc rd : maprfs.listTableIndexes(tablePath, false, refreshNow, true).getReplicasList()) {
        if (!rd.hasSiInfo()) {
          continue;
        }
        Dbserver.SIndexInfo si = rd.getSiInfo();
        IndexDescImpl.Builder b = new IndexDescImpl.Builder()
            .setPrimaryTablePath(tablePath).setIndexFid(Fids.fidToString(si.getIndexFid()))
            .setIndexName(new Path(rd.getTablePath()).getName()).setClusterName(rd.getClusterName())
            .setExternal(rd.getExternal()).setDisabled(rd.getIsPaused()).setHashed(si.getHashed(), si.getNumHashPartitions())
            .setSIndexInfo(si);
        for (Dbserver.SIndexInfo.FieldInfo f : si.getIndexedFieldsList()) {
          // A field indexed on the update timestamp has no JSON path, so it gets a null path and
          // index 0. Any other field takes its path and first path index, and counts as mapped
          // when its mapping type is not NONE.
          boolean onMTime = f.hasUpdateTimestamp() && f.getUpdateTimestamp();
          b.addIndexedField(new IndexFieldDescImpl(onMTime ? null : fieldPath(f, familyNames, cfAttrs),
              onMTime ? 0 : f.getFieldPathIdx(0), f.getSortOrder(),
              f.getMapInfo().getType() != Dbserver.SIndexInfo.MappingType.NONE, onMTime));
        }
        // Included fields are never marked as mapped or as timestamp fields.
        for (Dbserver.SIndexInfo.FieldInfo f : si.getNonindexedFieldsList()) {
          b.addIncludedFields(new IndexFieldDescImpl(fieldPath(f, familyNames, cfAttrs),
              f.getFieldPathIdx(0), f.getSortOrder(), false, false));
        }
        indexes.add(b.build());
      }
      return indexes;
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "getTableIndexes(" + tablePath + ")");
    }
  }

  /**
   * Uses only the first qualifier: its family id is looked up in the name map, and its first
   * qualifier, read as UTF-8, is turned into a JSON path with the family attributes.
   */
  private static FieldPath fieldPath(Dbserver.SIndexInfo.FieldInfo f, Map<Integer, String> familyNames,
      List<Dbserver.ColumnFamilyAttr> cfAttrs) {
    Dbserver.SIndexInfo.FieldInfo.FieldPathQualifier q = f.getFieldPathQualifier(0);
    return MapRDBTableImplHelper.cfQualifierToJsonPath(familyNames.get(q.getFamily()),
        q.getQualifiers(0).toStringUtf8(), cfAttrs);
  }

  @Override
  public void close() throws IOException {
    maprfs.close();
  }
}
