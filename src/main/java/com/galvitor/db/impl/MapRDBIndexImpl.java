/*
 * Exposes one secondary index of a primary table as a read-only document table. Its metadata comes
 * either from a server listing of the table's indexes or from a supplied IndexDesc, and the
 * primary table's column families turn the index's family/qualifier entries into JSON field paths.
 * Scans go through _doScan, which clones the query condition with the index's key layout (indexed
 * fields, hashing, partition count, missing/null ordering), adds condition paths to the projection
 * and stops before the error-row key range; _doErrorScan reads only that range. Tablet splitting
 * turns the same rewritten condition into row key ranges and clips each overlapping tablet to
 * them. Every point lookup and mutation throws UnsupportedOperationException. The two constructors
 * leave different fields null (indexInfo or includedFieldList), and the path lookup helpers choose
 * their source by testing indexInfo.
 */
package com.galvitor.db.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.db.impl.index.IndexFieldDescImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyEncoder;
import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.MapRResultScanner;
import com.galvitor.fs.MapRTabletScanner;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.util.Fids;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONStringer;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.annotation.API;
import org.ojai.json.JsonOptions;
import org.ojai.store.DocumentMutation;
import org.ojai.store.OpListener;
import org.ojai.store.QueryCondition;
import org.ojai.store.exceptions.MultiOpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * A read-only view of a secondary index that can be scanned like
 * a regular JSON table. All mutations and point lookups are rejected.
 *
 */
@API.Internal
public class MapRDBIndexImpl extends BaseJsonTable {
    private static Logger logger = LoggerFactory.getLogger(MapRDBIndexImpl.class);

    /**
     * Server-side index metadata. Only the first constructor sets it; the IndexDesc constructor
     * leaves it null, and fieldPathToIdQual and getNonIndexedComponentPath test that null to
     * decide whether to read this metadata or includedFieldList.
     */
    protected final Dbserver.SIndexInfo indexInfo;
    /**
     * Indexed fields in metadata order. A field's position in this list is the $n row key position
     * used by getIndexRowkeyPos and getIndexComponentOrder, so the list must not be reordered.
     */
    protected final List<IndexFieldDesc> indexedFieldList;
    /**
     * Included (non-key) fields. Null with the first constructor, so readers must either check
     * indexInfo first or test for null, as asJsonString does.
     */
    protected final Collection<IndexFieldDesc> includedFieldList;
    /**
     * Column family id to family attributes, built from cfAttrs; index metadata names a family
     * only by id, and this map supplies the family name needed to build a JSON path.
     */
    protected final Map<Integer, Dbserver.ColumnFamilyAttr> cfIdAttributesMap;
    /**
     * Field path index to field path for every non-indexed and indexed field except those on the
     * update timestamp; when the same index appears twice, the first entry seen is kept.
     */
    protected final Map<Integer, FieldPath> fpIdxTofpMap;
    /**
     * Path of the primary table, not of the index; it is also what asJsonString reports under
     * tablePath.
     */
    protected final Path tablePath;
    protected final String siFid;
    protected final String indexName;
    protected final boolean isHashed;
    protected final int numHashPartitions;
    protected final boolean missingAndNullFirst;
    /**
     * All column families of the primary table as listed by the file system. It must be assigned
     * before getPrimaryTableFamilies runs, because that method iterates this field and ignores its
     * path argument.
     */
    protected List<Dbserver.ColumnFamilyAttr> cfAttrs;

    /**
     * Generate the MapRDBIndexImpl object corresponding to the specified
     * primary table and secondary index
     *
     * @param config
     * @param primaryTablePath
     * @param secondaryIndexFid
     * @param secondaryIndexName
     * @throws DBException
     * @throws TableNotFoundException
     */
    public MapRDBIndexImpl(Configuration config, Path primaryTablePath, String secondaryIndexFid, String secondaryIndexName)
            throws DBException, TableNotFoundException {
        super(config);
        try {
            // The table handle is bound to the index by name and fid; every later metadata call
            // goes through its file system, so init has to come before them.
            maprTable = new MapRHTable();
            tablePath = primaryTablePath;
            siFid = secondaryIndexFid;
            indexName = secondaryIndexName;
            maprTable.init(config, primaryTablePath, secondaryIndexName, secondaryIndexFid);
            // indexInfo must be assigned before buildIndexedFieldList and buildFpIdxTofpMap, which
            // both read it rather than taking it as an argument.
            indexInfo = getIndexInfo(primaryTablePath, secondaryIndexFid, secondaryIndexName);
            includedFieldList = null; // included fields list not supported in this constructor
            isHashed = indexInfo.getHashed();
            numHashPartitions = indexInfo.getNumHashPartitions();
            // cfAttrs is set before getPrimaryTableFamilies, which builds its map from this field;
            // swapping these two lines would iterate a null list.
            cfAttrs = maprTable.getMapRFS().listColumnFamily(primaryTablePath, false, true);
            cfIdAttributesMap = getPrimaryTableFamilies(primaryTablePath);
            indexedFieldList = buildIndexedFieldList(cfIdAttributesMap);
            fpIdxTofpMap = buildFpIdxTofpMap();
            // Any ordering value other than MissingAndNullFirst, including an unset one, leaves
            // this false.
            missingAndNullFirst = indexInfo.getMissingAndNullOrdering() == Dbserver.SIndexInfo.MissingAndNullOrdering.MissingAndNullFirst;
            closed = false;
            initCommon(cfAttrs);
        } catch (IOException e) {
            // IOExceptions from any step, including a missing index in getIndexInfo or an unknown
            // family id, are converted by ExceptionHandler into the exception thrown to the
            // caller.
            throw ExceptionHandler.handle(e, "<init>()");
        }
    }


    /**
     * Generate the MapRDBIndexImpl object corresponding to the specified
     * primary table and secondary index
     *
     * @param config
     * @param indexDesc
     * @throws DBException
     * @throws TableNotFoundException
     */
    public MapRDBIndexImpl(Configuration config, IndexDesc indexDesc)
            throws DBException, TableNotFoundException {
        super(config);
        try {
            maprTable = new MapRHTable();
            // Everything comes from the descriptor instead of the server listing. indexInfo stays
            // null, which switches the path lookup helpers over to includedFieldList.
            tablePath = new Path(indexDesc.getPrimaryTablePath());
            siFid = indexDesc.getIndexFid();
            indexName = indexDesc.getIndexName();
            maprTable.init(config, tablePath, indexName, siFid);
            isHashed = indexDesc.isHashed();
            numHashPartitions = indexDesc.getNumHashPartitions();
            cfAttrs = maprTable.getMapRFS().listColumnFamily(tablePath, false, true);
            cfIdAttributesMap = getPrimaryTableFamilies(tablePath);
            indexedFieldList = indexDesc.getIndexedFields();
            includedFieldList = indexDesc.getIncludedFields();
            indexInfo = null; // for this constructor
            // The descriptor overload casts each indexed and included field to IndexFieldDescImpl,
            // so the descriptor must hold only that implementation or a ClassCastException
            // follows.
            fpIdxTofpMap = buildFpIdxTofpMap(indexDesc);
            missingAndNullFirst = indexDesc.getMissingAndNullOrdering()
                    == IndexDesc.MissingAndNullOrdering.MissingAndNullFirst;
            closed = false;
            initCommon(cfAttrs);
        } catch (IOException e) {
            throw ExceptionHandler.handle(e, "<init>()");
        }
    }

    /**
     * Get the primary table path
     */
    public Path getTablePath() {
        return tablePath;
    }

    /**
     * Get a list of primary table families.
     */
    private Map<Integer, Dbserver.ColumnFamilyAttr> getPrimaryTableFamilies(Path primaryTablePath) throws IOException {
        // ImmutableMap.Builder rejects duplicate keys when build is called, so two families
        // sharing one schema id would make construction fail.
        ImmutableMap.Builder<Integer, Dbserver.ColumnFamilyAttr> builder = new ImmutableMap.Builder<>();
        for (Dbserver.ColumnFamilyAttr columnFamilyAttr : cfAttrs) {
            int cfId = columnFamilyAttr.getSchFamily().getId();
            builder.put(cfId, columnFamilyAttr);
        }
        return builder.build();
    }

    /**
     * Build indexed field list
     * @return
     * @throws IOException
     */
    private List<IndexFieldDesc> buildIndexedFieldList(Map<Integer, Dbserver.ColumnFamilyAttr> cfIdAttributesMap) throws IOException {
        ImmutableList.Builder<IndexFieldDesc> fieldListBuilder = ImmutableList.builder();
        // One descriptor per indexed field, in metadata order; getIndexRowkeyPos treats this order
        // as the row key position order.
        for (Dbserver.SIndexInfo.FieldInfo entry: indexInfo.getIndexedFieldsList()) {
            FieldPath fp = null;
            // A field on the update timestamp has no column qualifier, so it keeps a null path and
            // path index 0.
            boolean isOnMTime = entry.hasUpdateTimestamp() && entry.getUpdateTimestamp();
            int fpIdx = 0;
            if (!isOnMTime) {
                // Only the first family/qualifier pair and the first path index are used. The
                // family id is looked up in cfIdAttributesMap for its name, and
                // cfQualifierToJsonPath combines that name with the qualifier into a JSON path.
                String cfid = String.valueOf(entry.getFieldPathQualifier(0).getFamily());
                String qual = entry.getFieldPathQualifier(0).getQualifiers(0).toStringUtf8();
                fp = MapRDBTableImplHelper
                        .cfQualifierToJsonPath(cfIdAttributesMap.get(Integer.parseInt(cfid)).getSchFamily().getName(), qual, this.cfAttrs);
                fpIdx = entry.getFieldPathIdx(0);
            }
            // Any mapping type other than NONE sets the fourth IndexFieldDescImpl argument to
            // true; otherwise it is false.
            if (entry.getMapInfo().getType() != Dbserver.SIndexInfo.MappingType.NONE) {
                fieldListBuilder.add(new IndexFieldDescImpl(fp, fpIdx, entry.getSortOrder(), true, isOnMTime));
            } else {
                fieldListBuilder.add(new IndexFieldDescImpl(fp, fpIdx, entry.getSortOrder(), false, isOnMTime));
            }
        }
        return fieldListBuilder.build();
    }

    /**
     * Builds the path index map from server metadata, non-indexed fields first and then indexed
     * fields. The seen set keeps each field path index once, so the first entry wins and
     * ImmutableMap.Builder never sees a duplicate key. Example: a non-indexed entry with index 2
     * for a.b and an indexed entry also with index 2 yield just {2: a.b}.
     */
    private Map<Integer, FieldPath> buildFpIdxTofpMap() throws IOException {
        ImmutableMap.Builder<Integer, FieldPath> builder = new ImmutableMap.Builder<>();
        String fp = null;
        Set<Integer> fieldIdxSeen = new HashSet<Integer>();
        for (Dbserver.SIndexInfo.FieldInfo entry : indexInfo.getNonindexedFieldsList()) {
            if (fieldIdxSeen.contains(entry.getFieldPathIdx(0))) {
                continue;
            }
            fieldIdxSeen.add(entry.getFieldPathIdx(0));
            final String cfid = String.valueOf(entry.getFieldPathQualifier(0).getFamily());
            final String qual = entry.getFieldPathQualifier(0).getQualifiers(0).toStringUtf8();
            fp = MapRDBTableImplHelper
                    .cfQualifierToJsonPath(cfIdAttributesMap.get(Integer.parseInt(cfid)).getSchFamily().getName(), qual, this.cfAttrs).toString();
            builder.put(entry.getFieldPathIdx(0), FieldPath.parseFrom(fp));
        }
        // Indexed fields on the update timestamp carry no qualifier or path, so they are skipped
        // before their index is even looked at.
        for (Dbserver.SIndexInfo.FieldInfo entry : indexInfo.getIndexedFieldsList()) {
            if ((entry.hasUpdateTimestamp() && entry.getUpdateTimestamp())
                    || fieldIdxSeen.contains(entry.getFieldPathIdx(0))) {
                continue;
            }
            fieldIdxSeen.add(entry.getFieldPathIdx(0));
            final String cfid = String.valueOf(entry.getFieldPathQualifier(0).getFamily());
            final String qual = entry.getFieldPathQualifier(0).getQualifiers(0).toStringUtf8();
            fp = MapRDBTableImplHelper
                    .cfQualifierToJsonPath(cfIdAttributesMap.get(Integer.parseInt(cfid)).getSchFamily().getName(), qual, this.cfAttrs).toString();
            builder.put(entry.getFieldPathIdx(0), FieldPath.parseFrom(fp));
        }
        return builder.build();
    }

    /**
     * Same two-pass build from a descriptor: included fields first, then indexed fields, with the
     * path string read straight from IndexFieldDescImpl instead of being rebuilt from a family and
     * qualifier.
     */
    private Map<Integer, FieldPath> buildFpIdxTofpMap(IndexDesc indexDesc) throws IOException {
        ImmutableMap.Builder<Integer, FieldPath> builder = new ImmutableMap.Builder<>();
        String fp = null;
        Set<Integer> fieldIdxSeen = new HashSet<Integer>();
        for (IndexFieldDesc fieldDesc : indexDesc.getIncludedFields()) {
            IndexFieldDescImpl entry = (IndexFieldDescImpl) fieldDesc;
            if (fieldIdxSeen.contains(entry.getFieldPathIdx())) {
                continue;
            }
            fieldIdxSeen.add(entry.getFieldPathIdx());
            fp = entry.getFieldPathStr();
            builder.put(entry.getFieldPathIdx(), FieldPath.parseFrom(fp));
         }

        for (IndexFieldDesc fieldDesc : indexDesc.getIndexedFields()) {
            IndexFieldDescImpl entry = (IndexFieldDescImpl) fieldDesc;
            // Timestamp-based indexed fields and indexes already taken from the included fields
            // are skipped.
            if (entry.isOnMTime() || fieldIdxSeen.contains(entry.getFieldPathIdx())) {
                continue;
            }
            fieldIdxSeen.add(entry.getFieldPathIdx());
            fp = entry.getFieldPathStr();
            builder.put(entry.getFieldPathIdx(), FieldPath.parseFrom(fp));
        }
        return builder.build();
    }

    /*
     * Get the index info whose fid matches the given index fid
     */
    private Dbserver.SIndexInfo getIndexInfo(Path priTablePath, String indexFidStr, String indexName) throws IOException {

        // Lists the primary table's indexes and returns the first whose fid, rendered by
        // Fids.fidToString, equals indexFidStr ignoring case. The index name plays no part in
        // matching and appears only in the error text.
        Dbserver.TableReplicaListResponse resp = maprTable.getMapRFS().listTableIndexes
                (priTablePath, false, false, true);
        for (Dbserver.TableReplicaDesc rd : resp.getReplicasList()) {
            Dbserver.SIndexInfo siInfo = rd.getSiInfo();
            String fidStr = Fids.fidToString(siInfo.getIndexFid());
            if (indexFidStr.equalsIgnoreCase(fidStr)) {
                return siInfo;
            }
        }
        // No match becomes an IOException, which the constructor passes to ExceptionHandler.
        throw new IOException(String.format("Unable to find index information for table %s, index %s(%s)",
                priTablePath, indexName, indexFidStr));
    }

    //
    // Convert a field path to the index metadata form: the field path index of the
    // matching non-indexed field, followed by any nested suffix of the query path.
    // Returns null if no non-indexed field matches.
    //
    public String fieldPathToIdQual(String fieldPath) {
        // Candidates are the non-indexed fields of the server metadata, or the included fields
        // when built from a descriptor; the first candidate that matches in list order decides the
        // result.
        if (indexInfo != null) {
            for (Dbserver.SIndexInfo.FieldInfo component : indexInfo.getNonindexedFieldsList()) {
                final String cfid = String.valueOf(component.getFieldPathQualifier(0).getFamily());
                final String qual = component.getFieldPathQualifier(0).getQualifiers(0).toStringUtf8();
                String fp = MapRDBTableImplHelper
                        .cfQualifierToJsonPath(cfIdAttributesMap.get(Integer.parseInt(cfid)).getSchFamily().getName(), qual, this.cfAttrs).toString();

                // A nested match needs the character after the prefix to be '.' or '[', so 'a.bc'
                // does not match 'a.b', and at least two characters after the prefix. Example:
                // field 'a.b' with index 3 maps 'a.b' to '3', 'a.b.c' to '3.c' and 'a.b[0]' to
                // '3[0]'.
                if (fieldPath.equals(fp)) {
                    return String.valueOf(component.getFieldPathIdx(0));
                } else if (fieldPath.length() > fp.length() + 1 && fieldPath.startsWith(fp) &&
                        (fieldPath.charAt(fp.length()) == '.' || fieldPath.charAt(fp.length()) == '[')) {
                    return String.valueOf(component.getFieldPathIdx(0)) + fieldPath.substring(fp.length());
                }
            }
        } else {
            // Reached only with the IndexDesc constructor, the one that sets includedFieldList.
            for (IndexFieldDesc component : includedFieldList) {
                IndexFieldDescImpl fieldDesc = (IndexFieldDescImpl) component;
                String fp = fieldDesc.getFieldPathStr();
                int fpIdx = fieldDesc.getFieldPathIdx();
                if (fieldPath.equals(fp)) {
                    return String.valueOf(fpIdx);
                } else if (fieldPath.length() > fp.length() + 1 && fieldPath.startsWith(fp) &&
                        (fieldPath.charAt(fp.length()) == '.' || fieldPath.charAt(fp.length()) == '[')) {
                    return String.valueOf(fpIdx) + fieldPath.substring(fp.length());
                }
            }
       }
        // A miss returns null rather than throwing; getNonIndexedComponentPath performs the same
        // lookup but throws on a miss.
        return null;
    }

    /**
     * The query path could be a user field path, or of the pattern $n, where n is the pos in the rowkey
     * @param fieldPath
     * @return pos in the rowkey. For system fields such as $$timestamp, which do not apply to the rowkey, return -1
     */
    public int getIndexRowkeyPos(String fieldPath) {
        int pos = 0;
        // Paths starting with $$ are system fields and never get a key position, even when an
        // index component is on the update timestamp.
        boolean indexOnSystemField = fieldPath.startsWith("$$");
        if (indexOnSystemField) {
            return -1;
        }
        // A single leading $ is read as a literal position, so '$2' returns 2 without checking it
        // against the number of indexed fields.
        if (fieldPath.startsWith("$")) {
            // query formated as $n, where n is the pos in the rowkey
            return Integer.parseInt(fieldPath.substring(1));
        } else {
            // Counts every indexed component, including those on the update timestamp whose null
            // path never matches, so positions stay aligned with the key. Example: fields [a,
            // update timestamp, b] give 'b' position 2 and 'a' position 0.
            for (IndexFieldDesc component : indexedFieldList) {
                String fp = component.isOnMTime() ? null : component.getFieldPath().asPathString();
                if (fieldPath.equals(fp)) {
                    return pos;
                }
                pos++;
            }
        }
        // -1 marks a path that is not a row key component; _doScan relies on this to decide which
        // condition paths must be added to the projection.
        return -1;
    }

    /**
     * Same lookup and result format as fieldPathToIdQual ('3' or '3.c' for field a.b with index
     * 3), but a miss throws IOException instead of returning null.
     */
    public String getNonIndexedComponentPath(String fieldpath) throws IOException {
        if (indexInfo != null) {
            for (Dbserver.SIndexInfo.FieldInfo component : indexInfo.getNonindexedFieldsList()) {
                final String cfid = String.valueOf(component.getFieldPathQualifier(0).getFamily());
                final String qual = component.getFieldPathQualifier(0).getQualifiers(0).toStringUtf8();
                String fp = MapRDBTableImplHelper
                        .cfQualifierToJsonPath(cfIdAttributesMap.get(Integer.parseInt(cfid)).getSchFamily().getName(), qual, this.cfAttrs).toString();
                if (fieldpath.equals(fp)) {
                    return String.valueOf(component.getFieldPathIdx(0));
                } else if (fieldpath.length() > fp.length() + 1 && fieldpath.startsWith(fp) &&
                        (fieldpath.charAt(fp.length()) == '.' || fieldpath.charAt(fp.length()) == '[')) {
                    return String.valueOf(component.getFieldPathIdx(0)) + fieldpath.substring(fp.length());
                }
            }
        } else {
            for (IndexFieldDesc component : includedFieldList) {
                IndexFieldDescImpl fieldDesc = (IndexFieldDescImpl) component;
                String fp = fieldDesc.getFieldPathStr();
                int fpIdx = fieldDesc.getFieldPathIdx();
                if (fieldpath.equals(fp)) {
                    return String.valueOf(fpIdx);
                } else if (fieldpath.length() > fp.length() + 1 && fieldpath.startsWith(fp) &&
                        (fieldpath.charAt(fp.length()) == '.' || fieldpath.charAt(fp.length()) == '[')) {
                    return String.valueOf(fpIdx) + fieldpath.substring(fp.length());
                }
            }
        }
        throw new IOException(String.format("Unable to find corresponding nonindexed field"));
    }


    public IndexFieldDesc.Order getIndexComponentOrder(String fieldPath) throws IOException {
        // Only the exact path $$timestamp selects the update timestamp component; any other path
        // starting with $ is read as a position, so '$1' returns the sort order of the second
        // indexed field.
        boolean indexOnUpdateTS = "$$timestamp".equals(fieldPath);
        if (!indexOnUpdateTS && fieldPath.startsWith("$")) {
            // query formated as $n, where n is the pos in the rowkey
            return indexedFieldList.get(Integer.parseInt(fieldPath.substring(1))).getSortOrder();
        } else {
            // User paths are compared with each non-timestamp component's path string, and the
            // first match's sort order is returned; if nothing matches, an IOException is thrown.
            for (IndexFieldDesc component : indexedFieldList) {
                if (component.isOnMTime()) {
                    if (indexOnUpdateTS) {
                        return component.getSortOrder();
                    }
                } else {
                    String fp = ((IndexFieldDescImpl)component).getFieldPathStr();
                    if (fp.equals(fieldPath)) {
                        return component.getSortOrder();
                    }
                }
            }
        }
        throw new IOException(String.format("Unable to find index component order"));
    }

    /**
     * Lookups by ID are not supported on an index table.
     */
    @Override
    public Document findById(final String id, final FieldPath... fields) throws DBException {
        throw tableOperationNotSupported();
    }

    /**
     * Every remaining findById overload throws the same UnsupportedOperationException; the
     * listener-based ones throw directly to the caller instead of reporting through the listener.
     */
    @Override
    public Document findById(final String id, final String... paths) throws DBException {
        throw tableOperationNotSupported();
    }


    @Override
    public Document findById(final ByteBuffer id, final FieldPath... fields) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(final ByteBuffer id, final String... paths) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(final Value id, final FieldPath... fields) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(final Value id, final String... paths) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(String id, QueryCondition c) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(ByteBuffer id, QueryCondition c) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(Value id, QueryCondition c) throws DBException {
        throw tableOperationNotSupported();
    }


    @Override
    public Document findById(final String id, QueryCondition c, final FieldPath... fields) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(final String id, QueryCondition c, final String... paths) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(final ByteBuffer id, QueryCondition c, final FieldPath... fields) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(final ByteBuffer id, QueryCondition c, final String... paths) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(final Value id, QueryCondition c, final String... paths) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public Document findById(final Value id, QueryCondition c, final FieldPath... fields) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void findById(final OpListener listener, final String id) {
        throw tableOperationNotSupported();
    }

    @Override
    public void findById(final OpListener listener, final ByteBuffer id) {
        throw tableOperationNotSupported();
    }

    @Override
    public void findById(final OpListener listener, final String id, final FieldPath... fields) {
        throw tableOperationNotSupported();
    }

    @Override
    public void findById(final OpListener listener, final String id, final String... paths) {
        throw tableOperationNotSupported();
    }

    @Override
    public void findById(final OpListener listener, final ByteBuffer id, final FieldPath... fields) {
        throw tableOperationNotSupported();
    }

    @Override
    public void findById(final OpListener listener, final ByteBuffer id, final String... paths) {
        throw tableOperationNotSupported();
    }

    @Override
    public void findById(final OpListener listener, final String id, QueryCondition c) {
        throw tableOperationNotSupported();
    }

    @Override
    public void findById(final OpListener listener, final ByteBuffer id, QueryCondition c) {
        throw tableOperationNotSupported();
    }

    @Override
    public void findById(final OpListener listener, final String id, QueryCondition c, final FieldPath... fields) {
        throw tableOperationNotSupported();
    }

    @Override
    public void findById(final OpListener listener, final String id, QueryCondition c, final String... paths) {
        throw tableOperationNotSupported();
    }

    @Override
    public void findById(final OpListener listener, final ByteBuffer id, QueryCondition c, final FieldPath... fields) {
        throw tableOperationNotSupported();
    }

    @Override
    public void findById(final OpListener listener, final ByteBuffer id, QueryCondition c, final String... paths) {
        throw tableOperationNotSupported();
    }


    /**
     * Does a {@link org.ojai.store.Table#find(org.ojai.FieldPath...)}.
     *
     * @param condition the query condition to be supplied during document scan
     * @param paths    the list of fields (projection) to be included/excluded with every
     *                  document. Depending on the effectiveness of the projection, the
     *                  performance can be improved (or sometime degraded).
     */
    @Override
    protected DocumentStream _doScan(final QueryCondition condition, final String... paths) throws DBException {
        /*
         * Get the paths in condition as well.
         */
        MapRDBTableImplHelper.CondAndProjPaths bothpaths = new MapRDBTableImplHelper.CondAndProjPaths();
        // Collects the field paths that the condition uses into bothpaths.condPaths, alongside the
        // projection paths.
        MapRDBTableImplHelper.setPaths(condition, paths, bothpaths);

        List<String> pathList = null;
        // With a projection, condition paths outside the index row key are added so the values the
        // condition tests are read; key components are left out because getIndexRowkeyPos finds
        // them. Example: paths ['x'] with a condition on key field 'a' and field 'y' give fields
        // ['x', 'y'].
        if (paths != null) {
            pathList = new ArrayList<>(Arrays.asList(paths));
            if (bothpaths.condPaths != null) {
                for (FieldPath fp : bothpaths.condPaths) {
                    if (!pathList.contains(fp.toString()) && getIndexRowkeyPos(fp.toString()) == -1) {
                        pathList.add(fp.toString());
                    }
                }
            }
        }

        // A null projection is passed on as null instead of an empty array.
        String[] fields =(paths == null)?null : pathList.toArray(new String[pathList.size()]);
        MapRScan maprscan = MapRDBTableImplHelper.toMapRScan(this, condition, true, true, fields);
        // Error rows sort after all others and are read by _doErrorScan only.
        byte[] errStart = IndexRowKeyEncoder.getErrRowKeyRange(isHashed).getStartRow();
        // A missing or empty stop row is unbounded, so it is replaced by the start of the error
        // range; a stop row beyond that start is cut back, and one already below it is kept.
        if (maprscan.stopRow == null || maprscan.stopRow.length == 0 || Bytes.compareTo(maprscan.stopRow, errStart) > 0) {
            maprscan.stopRow = errStart;
        }
        try {
            // The scanner is opened from the adjusted scan and then registered with the table
            // handle through addScanner.
            long id = maprTable.getInode().getScanner(maprscan);
            MapRResultScanner scanner = new MapRResultScanner(maprscan, maprTable, id);
            maprTable.addScanner(scanner);

            // With a projection, the stream receives the condition paths and the caller's original
            // paths, not the widened list built above.
            if (paths != null) {
                return new DBDocumentStream(scanner, isExcludeId(), this,
                        bothpaths.condPaths, paths);
            } else {
                return new DBDocumentStream(scanner, isExcludeId(), this);
            }
        } catch (IOException e) {
            throw ExceptionHandler.handle(e, "index scan()");
        }
    }

    public DocumentStream _doErrorScan() throws DBException {

        // No condition and no projection, so every row in the error range is returned.
        MapRScan maprscan = MapRDBTableImplHelper.toMapRScan(this, null, false, true, (String[])null);
        ConditionNode.RowkeyRange rkr = IndexRowKeyEncoder.getErrRowKeyRange(isHashed);
        // Both bounds are overwritten with the error range, whose layout depends on whether the
        // index is hashed.
        maprscan.startRow = rkr.getStartRow();
        maprscan.stopRow = rkr.getStopRow();

        try {
            long id = maprTable.getInode().getScanner(maprscan);
            MapRResultScanner scanner = new MapRResultScanner(maprscan, maprTable, id);
            maprTable.addScanner(scanner);
            return new DBDocumentStream(scanner, isExcludeId(), this);
        } catch (IOException e) {
            throw ExceptionHandler.handle(e, "index error scan()");
        }
    }

    /**
     * Set the indexfields in the condition
     */
    @Override
    protected ConditionImpl _cloneCondition(QueryCondition condition) {
        // Clones the condition unbuilt, attaches the index's key layout so conditions on indexed
        // fields can become index row key ranges, then builds it; scans, getRowkeyRanges and
        // tablet splitting all use this form.
        return ((ConditionImpl)condition).cloneUnbuilt().setPartitionKeys(
                indexedFieldList, isHashed,
                numHashPartitions, missingAndNullFirst).build();
    }

    /**
     * Set the indexfields in the condition, and do optimizations
     */
    @Override
    protected ConditionImpl _cloneConditionOptimized(QueryCondition condition) {
        // Differs from _cloneCondition only in calling build(true).
        return ((ConditionImpl)condition).cloneUnbuilt().setPartitionKeys(
                indexedFieldList, isHashed,
                numHashPartitions, missingAndNullFirst).build(true);
    }

    @Override
    public void insertOrReplace(final Document r) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insertOrReplace(final String id, final Document r) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insertOrReplace(final ByteBuffer id, final Document r) throws DBException {
        throw tableOperationNotSupported();
    }

    public void insertOrReplace(final Value id, final Document r) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insertOrReplace(final Document r, final FieldPath fieldAsKey) throws DBException {
        throw tableOperationNotSupported();
    }
    @Override
    public void insertOrReplace(final Document r, final String fieldAsKey) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insertOrReplace(final DocumentStream rs) throws MultiOpException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insertOrReplace(final DocumentStream rs, final FieldPath fieldAsKey) throws MultiOpException {
        throw tableOperationNotSupported();
    }
    @Override
    public void insertOrReplace(final DocumentStream rs, final String fieldAsKey) throws MultiOpException {
        throw tableOperationNotSupported();
    }

    @Override
    public void update(final String id, final DocumentMutation m) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void update(final ByteBuffer id, final DocumentMutation m) throws DBException {
        throw tableOperationNotSupported();
    }

    public void update(final Value id, final DocumentMutation m) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void delete(final String id) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void delete(final ByteBuffer id) throws DBException {
        throw tableOperationNotSupported();
    }

    public void delete(final Value id) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void delete(final Document r) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void delete(final Document r, final FieldPath fieldAsKey) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void delete(final Document r, final String fieldAsKey) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void delete(final DocumentStream rs, final FieldPath fieldAsKey) throws MultiOpException {
        throw tableOperationNotSupported();
    }

    @Override
    public void delete(final DocumentStream rs) throws MultiOpException {
        throw tableOperationNotSupported();
    }
    @Override
    public void delete(final DocumentStream rs, final String fieldAsKey) throws MultiOpException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(final String id, final String field, final long inc) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(final ByteBuffer id, final String field, final long inc) throws DBException {
        throw tableOperationNotSupported();
    }

    public void increment(final Value id, final String field, final long inc) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(final String id, final String field, final float inc) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(final ByteBuffer id, final String field, final float inc) throws DBException {
        throw tableOperationNotSupported();
    }

    public void increment(final Value id, final String field, final float inc) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(final String id, final String field, final double inc) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(final ByteBuffer id, final String field, final double inc) throws DBException {
        throw tableOperationNotSupported();
    }

    public void increment(final Value id, final String field, final double inc) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(final String id, final String field, final BigDecimal inc) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(final ByteBuffer id, final String field, final BigDecimal inc) throws DBException {
        throw tableOperationNotSupported();
    }

    public void increment(final Value id, final String field, final BigDecimal inc) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(final String id, final String field, final byte inc) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(final ByteBuffer id, final String field, final byte inc) throws DBException {
        throw tableOperationNotSupported();
    }

    public void increment(final Value id, final String field, final byte inc) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(final String id, final String field, final short inc) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(final ByteBuffer id, final String field, final short inc) throws DBException {
        throw tableOperationNotSupported();
    }

    public void increment(final Value id, final String field, final short inc) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(final String id, final String field, final int inc) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void increment(final ByteBuffer id, final String field, final int inc) throws DBException {
        throw tableOperationNotSupported();
    }

    public void increment(final Value id, final String field, final int inc) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insert(final String id, final Document r) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insert(final ByteBuffer id, final Document r) throws DBException {
        throw tableOperationNotSupported();
    }

    public void insert(final Value id, final Document r) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insert(final Document r) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insert(final Document r, final FieldPath fieldAsKey) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insert(final Document r, final String fieldAsKey) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insert(final DocumentStream rs, final FieldPath fieldAsKey) throws MultiOpException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insert(final DocumentStream rs) throws MultiOpException {
        throw tableOperationNotSupported();
    }

    @Override
    public void insert(final DocumentStream rs, final String fieldAsKey) throws MultiOpException {
        throw tableOperationNotSupported();
    }

    @Override
    public void replace(final String id, final Document r) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void replace(final ByteBuffer id, final Document r) throws DBException {
        throw tableOperationNotSupported();
    }

    public void replace(final Value id, final Document r) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void replace(final Document r) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void replace(final Document r, final FieldPath fieldAsKey) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void replace(final Document r, final String fieldAsKey) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public void replace(final DocumentStream rs, final FieldPath fieldAsKey) throws MultiOpException {
        throw tableOperationNotSupported();
    }

    @Override
    public void replace(final DocumentStream rs) throws MultiOpException {
        throw tableOperationNotSupported();
    }

    @Override
    public void replace(final DocumentStream rs, final String fieldAsKey) throws MultiOpException {
        throw tableOperationNotSupported();
    }

    @Override
    public boolean checkAndMutate(final String id, QueryCondition condition, final DocumentMutation m) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public boolean checkAndMutate(final ByteBuffer id, QueryCondition condition, final DocumentMutation m) throws DBException {
        throw tableOperationNotSupported();
    }

    public boolean checkAndMutate(final Value id, QueryCondition condition, final DocumentMutation m) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public boolean checkAndDelete(final String id, QueryCondition condition) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public boolean checkAndDelete(final ByteBuffer id, QueryCondition condition) throws DBException {
        throw tableOperationNotSupported();
    }

    public boolean checkAndDelete(final Value id, QueryCondition condition) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public boolean checkAndReplace(final String id, QueryCondition condition, final Document r) throws DBException {
        throw tableOperationNotSupported();
    }

    @Override
    public boolean checkAndReplace(final ByteBuffer id, QueryCondition condition, final Document r) throws DBException {
        throw tableOperationNotSupported();
    }

    public boolean checkAndReplace(Value id, QueryCondition condition, final Document r) throws DBException {
        throw tableOperationNotSupported();
    }

    /**
     * Does nothing; scanners opened by _doScan and _doErrorScan were handed to the table handle
     * through addScanner.
     */
    @Override
    public synchronized void _doClose() throws DBException {
        return;
    }

    @Override
    public List<ConditionNode.RowkeyRange> getRowkeyRanges(QueryCondition condition) {
        // The ranges are in index row key space, produced with the same partition keys the scans
        // use.
        ConditionImpl condImpl = _cloneCondition(condition);
        return condImpl.getRowkeyRanges();
    }

    // API to get list of key ranges per tablet
    protected TabletInfo[] _getTabletInfos(QueryCondition condition) throws IOException {
        // Defaults to no space usage figures and no prefetch of the tablet map.
        return _getTabletInfos(condition, false, false);
    }

    @Override
    protected TabletInfo[] _getTabletInfos(QueryCondition condition, boolean needSpaceUsage, boolean prefetchTabletMap)
            throws IOException {

        // get the list of tablets for the given key range
        if (condition == null) {
            // No condition returns every tablet of the index, as does a range list that covers the
            // whole key space.
            return getTabletInfos(needSpaceUsage, prefetchTabletMap);
        }
        ConditionImpl condImpl = _cloneCondition(condition);
        final List<ConditionNode.RowkeyRange> rowkeys = condImpl.getRowkeyRanges();

        if (ConditionNode.RowkeyRange.isCoversEntireRange(rowkeys)) {
            return getTabletInfos(needSpaceUsage, prefetchTabletMap);
        }

        List<TabletInfo> tabletInfos = Lists.newArrayList();
        // Each row key range is scanned separately, so a tablet overlapping two ranges is added
        // once per range, each time clipped to that range.
        for (int i = 0; i < rowkeys.size(); ++i) {
            ConditionNode.RowkeyRange rr = rowkeys.get(i);
            final byte[] startRow = rr.getStartRow();
            final byte[] endRow = rr.getStopRow();

            boolean doneScanningTablets = false;
            MapRTabletScanner scanner = maprTable.getTabletScanner(startRow, endRow, needSpaceUsage, prefetchTabletMap);
            List<Dbserver.TabletDesc> nextTabletSet = null;

            // Tablets arrive in sets; a null set ends the scan for this range.
            while ((nextTabletSet = scanner.nextSet()) != null) {
                for (Dbserver.TabletDesc tablet : nextTabletSet) {
                    final byte[] srow = tablet.getStartKey().toByteArray();
                    final byte[] erow = tablet.getEndKey().toByteArray();
                    if ((srow == null) || (erow == null)) {
                        throw new DBException("Missing start and/or endkey in tablet");
                    }
                    // Compare the range start with the tablet end key and the range end
                    // with the tablet start key; empty keys are treated as unbounded
                    int leftRangeComp = (startRow == null || startRow.length == 0 ) ? -1 :
                                                erow.length == 0 ? -1 :
                                                Bytes.compareTo(startRow, erow);
                    // leftRangeComp below 0 means the range starts before the tablet ends;
                    // rightRangeComp above 0 means the range ends after the tablet starts.
                    // Example: tablet [b, d) and range [c, e) give compare(c, d) < 0 and
                    // compare(e, b) > 0, so they overlap; range [a, b) gives 0 on the right and is
                    // left out.
                    int rightRangeComp = (endRow == null || endRow.length == 0 ) ? 1 :
                                                srow.length == 0 ? 1 :
                                                Bytes.compareTo(endRow, srow);

                    // The range ends before this tablet starts, so no further
                    // tablet can overlap it.
                    if (leftRangeComp < 0 && rightRangeComp < 0) {
                        doneScanningTablets = true;
                        break;
                    }

                    // When start and stop are the same array object, a right comparison of 0 also
                    // counts, so a tablet starting exactly at that key is kept.
                    if (startRow == endRow) {
                        if (leftRangeComp < 0 && rightRangeComp >= 0) {
                            tabletInfos.add(toTabletInfo(tablet, rr));
                        }
                        continue;
                    }
                    if (leftRangeComp < 0 && rightRangeComp > 0) {
                        tabletInfos.add(toTabletInfo(tablet, rr));
                    }
                }
                // Once a tablet starting past the range is seen, the set loop is left too and the
                // next range begins.
                if (doneScanningTablets) {
                    break;
                }
            }
        }

        return tabletInfos.toArray(new TabletInfo[tabletInfos.size()]);
    }

    protected TabletInfo toTabletInfo(Dbserver.TabletDesc tablet, ConditionNode.RowkeyRange rr) throws IOException {
        // The cid of the tablet's fid is resolved to the address of the server hosting the tablet.
        int cid = tablet.getFid().getCid();
        String host = maprTable.getServerForCid(cid);
        String[] tokens = host.split(":");
        // The address must split on ':' into exactly two parts; anything else ends in an
        // IOException naming the cid and address.
        if (tokens != null && tokens.length == 2) {
            long estimatedSize = 0;
            long estimatedNumRows = 0;
            if (tablet.hasSpaceUsage()) {
                // assume a block size of 8K
                estimatedNumRows = tablet.getSpaceUsage().getNumRows();
                // Example: 100 logical blocks give an estimated 819,200 bytes; without space usage
                // both estimates stay 0.
                estimatedSize = tablet.getSpaceUsage().getNumLogicalBlocks() * 8192L;
            }
            final byte[] start;
            final byte[] end;
            // intersection of what is requested for the range and this tablet range.
            if (rr != null) {
                // The tablet is clipped to the requested range: tablet [b, f) and range [c, e)
                // give [c, e). With no range the tablet's own bounds are used.
                start = Bytes.maxOfStartRows(tablet.getStartKey().toByteArray(), rr.getStartRow());
                end = Bytes.minOfStopRows(tablet.getEndKey().toByteArray(), rr.getStopRow());
            } else {
                start = tablet.getStartKey().toByteArray();
                end = tablet.getEndKey().toByteArray();
            }
            ConditionImpl c = getRangeCondition(start, end);
            // Only the host part is kept as the location; the port is dropped. The clipped bounds
            // serve both as a range condition and as the stored RowkeyRange.
            return new TabletInfoImpl(c, new ConditionNode.RowkeyRange(start, end), new String[] { tokens[0] },
                    estimatedSize, estimatedNumRows, tablet.getFid());
        } else {
            throw new IOException("Bad host information for cid=" + cid + ", host=" + host);
        }
    }

    /**
     * Returned, not thrown, so each caller writes throw itself and a new exception is built on
     * every call.
     */
    private UnsupportedOperationException tableOperationNotSupported() {
        return new UnsupportedOperationException("Requested operation is not supported on Index Table");
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public boolean isReadOnly() {
        return true;
    }

    @Override
    public TableType getTableType() {
        return TableType.TABLE_INDEX;
    }

    @Override
    public List<IndexFieldDesc> getIndexedFieldList() {
        return indexedFieldList;
    }

    /**
     * Field path index to field path, as built by one of the buildFpIdxTofpMap overloads;
     * ImmutableMap.Builder makes it immutable.
     */
    public Map<Integer, FieldPath> getFpIdxTofpMap() {
        return fpIdxTofpMap;
    }
    @Override
    public boolean isIndex() {
        return true;
    }
    public boolean isHashed() {
        return isHashed;
    }
    public String getIndexName() {
        return indexName;
    }
    @Override
    public String asJsonString() {
        // Built once and cached in jsonString. If a JSONException occurs the cache stays null, so
        // this call returns null and the next call tries again.
        if (jsonString == null) {
            try {
                JSONArray jsaIndex = new JSONArray();
                for (IndexFieldDesc field : indexedFieldList) {
                    jsaIndex.put(field.toString());
                }
                JSONArray jsaInclude = new JSONArray();
                // includedFieldList is null with the first constructor, which yields an empty
                // includedFieldList array rather than a missing key.
                if (includedFieldList != null) {
                    for (IndexFieldDesc field : includedFieldList) {
                        jsaInclude.put(field.toString());
                    }
                }
                JSONStringer writer = (JSONStringer) new JSONStringer()
                        .object()
                        .key("tablePath").value(tablePath)
                        .key("indexName").value(indexName)
                        .key("indexFID").value(siFid)
                        .key("isHashed").value(isHashed)
                        .key("missingAndNullFirst").value(missingAndNullFirst)
                        .key("indexedFieldList").value(jsaIndex)
                        .key("includedFieldList").value(jsaInclude)
                        .endObject();
                jsonString = writer.toString();
            } catch (JSONException e) {
            }
        }
        return jsonString;
    }

    public String asJsonString(JsonOptions options) {
        // Options are ignored; the result is the same cached string as asJsonString().
        return asJsonString();
    }

    // Index row key compare
    public static int CompareKeys(ByteBuffer key1, ByteBuffer key2) {
        // Compares the full backing arrays returned by array(), ignoring position and limit, so
        // both buffers must be array-backed.
        return CompareKeys(key1.array(), key2.array());
    }

    public static int CompareKeys(byte[] key1, byte[] key2) {
        // Lexicographic comparison of the two byte arrays, the order index row keys sort in.
        return Bytes.compareTo(key1, key2);
    }
}
