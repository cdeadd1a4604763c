/*
 * Holds the per-operation state for splitting a document into one byte buffer per column family
 * and for rebuilding a document from such buffers. serializeFamilies first calls setupFamilyList,
 * which walks each family path to find its root KeyValue. It then chooses a SET, DELETE_FAMILY or
 * NO_ACTION action per family and writes every non-default family under a dummy root under the key
 * "v". decode reverses this: the first jsonPathMap entry is read straight into the target record,
 * and every other family is read into a fresh document and grafted in at its path. Projected paths
 * are kept sorted, and getProjectionState narrows an index range over them to prune families and
 * fields.
 */
package com.galvitor.db.rowcol;

import com.galvitor.db.impl.Constants;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.Value;

/**
 * This is the serialization/de-serialization context used for controlling how a document
 * must be serialized or deserialized.
 */
public class SerializationContext extends BaseSerializationContext {
  /**
   * Set to 1 by setHasArrayProjection; any non-zero value counts as having an array projection.
   */
  byte flags;

  DBDocumentImpl rec;
  Map<FieldPath, Integer> jsonPathMap;
  /**
   * isFamilyRoot answers false for this object without searching the family list.
   */
  private KeyValue currentKV; // copy of the family root currently being serialized

  /**
   * Per-family result handed out as SerializedFamilyInfo. It carries either a cached buffer from
   * getSerializedBuffers(Map, Map) or a writer filled by serializeFamilies.
   */
  class FamilyInfo implements SerializedFamilyInfo {
    KeyValue rootKV;
    int familyId;
    ByteWriter writer;
    FieldPath jsonPath;
    ByteBuffer cachedBuffer;
    InsertContext.OpType parentOpType;
    public InsertContext.OpType opType;

    /*
    * Last existing KeyValue above the family root along its path.
    */
    public KeyValue parentKV;

    public SerializationAction action;


    public FamilyInfo() {
    }

    /**
     * The action follows the cached buffer alone: SET when one is given, NO_ACTION when it is
     * null.
     */
    public FamilyInfo(int familyId, FieldPath jsonPath, ByteBuffer bb) {
      this.familyId = familyId;
      this.jsonPath = jsonPath;
      this.cachedBuffer = bb;
      if (cachedBuffer == null)
        action = SerializationAction.NO_ACTION;
      else
        action = SerializationAction.SET;
    }

    public int getFamilyId() {
      return familyId;
    }

    public SerializationAction getAction() {
      return action;
    }

    /**
     * A cached buffer wins over the writer. The result is null when neither exists, for example
     * after serializeFamilies dropped the writer of an unchanged family.
     */
    public ByteBuffer getByteBuffer() {
      if (cachedBuffer != null) {
        return cachedBuffer;
      }
      if (writer == null)
        return null;
      return writer.getByteBuffer();
    }
  }
  /**
   * One entry per jsonPathMap entry, in the map's iteration order, so index 0 is the first
   * (default) family.
   */
  private FamilyInfo[] familyInfoList;

  // Hints for families while iterating.
  private int lastSearchIndex = -1;
  private boolean fullRecordOp = false; // Whether this operation affects the entire document

  // flag to be set for each bufferWriter.
  private boolean hasMutation = false;

  // Flags for timestamp section
  private boolean storeRowTS = false;
  /**
   * When true, decode uses the timestamp-aware value builder.
   */
  private boolean decodeTimestamp = false;
  private boolean preserveDeleteTime = false;
  private boolean checkFieldName = true;
  TimeAndUniq baseTime;
  /**
   * These four arrays hold three slots each and exist only after setDecodeTimestamp(true); until
   * then they are null.
   */
  TimeAndUniq[] baseCudTimes;
  TimeAndUniq[] cudTimes;
  TimeDescriptor.TimeStampState[] baseCudTimeStates;
  TimeDescriptor.TimeStampState[] cudTimeStates;
  TimeAndUniq arrayIndexTime;
  byte[] arrayIndexUniqTime;
  private boolean hasDeletes = false;

  // Hint to speed up deserialization
  private ArrayIndexDescriptor.ArrayIndexType indexType;
  private int arrayIndex;
  private DBValueBuilder builder = null;
  private FieldPath[] paths = null;
  private FieldPath currentPath = null;
  private ProjectionState currentProjState = null;
  /**
   * True only while a non-empty set of projected paths is installed.
   */
  private boolean shouldPrunePaths = false;

  public SerializationContext setHasDeletes(boolean value) {
    hasDeletes = value;
    return this;
  }

  public boolean hasDeletes() {
    return hasDeletes;
  }

  public SerializationContext setPreserveDeleteTime(boolean value) {
    preserveDeleteTime = value;
    return this;
  }

  public boolean preserveDeleteTime() { return preserveDeleteTime; }

  /**
   * Passing true reallocates all four timestamp arrays, which resets any earlier contents. Passing
   * false keeps arrays that were already allocated.
   */
  public SerializationContext setDecodeTimestamp (boolean value) {
    decodeTimestamp = value;

    if (!decodeTimestamp) {
      return this;
    }

    baseCudTimes = new TimeAndUniq[3];
    for (int i = 0; i < 3; i++) {
      baseCudTimes[i] = new TimeAndUniq();
    }

    cudTimes = new TimeAndUniq[3];
    for (int i = 0; i < 3; i++) {
      cudTimes[i] = new TimeAndUniq();
    }

    baseCudTimeStates = new TimeDescriptor.TimeStampState[3];
    for (int i = 0; i < 3; i++) {
      baseCudTimeStates[i] = TimeDescriptor.TimeStampState.NOT_SET;
    }

    cudTimeStates = new TimeDescriptor.TimeStampState[3];
    for (int i = 0; i < 3; i++) {
      cudTimeStates[i] = TimeDescriptor.TimeStampState.NOT_SET;
    }

    return this;
  }

  public boolean getDecodeTimestamp() {
    return decodeTimestamp;
  }

  public boolean isAbsoluteIndex() {
    return (indexType == ArrayIndexDescriptor.ArrayIndexType.ARRAY_INDEX_TYPE_ABSOLUTE);
  }

  public SerializationContext setIndexType(ArrayIndexDescriptor.ArrayIndexType type) {
    indexType = type;
    return this;
  }

  public ArrayIndexDescriptor.ArrayIndexType getIndexType() {
    return indexType;
  }

  public SerializationContext setArrayIndex(int index) {
    arrayIndex = index;
    return this;
  }

  public int getArrayIndex() {
    return arrayIndex;
  }

  public TimeAndUniq getArrayIndexTime() {
    return arrayIndexTime;
  }

  /**
   * Initialize the familyInfoList from known list of families.
   */

  SerializationContext setupFamilyList(DBDocumentImpl record, Map<FieldPath, Integer> jsonPathMap) {
    // Precondition: there must be at least one family, since index 0 is treated as the default
    // family.
    assert jsonPathMap.size() > 0;
    this.jsonPathMap = jsonPathMap;
    rec = record;
    familyInfoList = new FamilyInfo[jsonPathMap.size()];
    int i = 0;
    // NOTE: jsonPathMap has to be a ordered Map !
    for (Map.Entry<FieldPath, Integer> kv : jsonPathMap.entrySet()) {
      familyInfoList[i++] = setupFamilyInfo(kv.getKey(), kv.getValue());
    }
    return this;
  }

  /**
   * Walks the path's name segments through nested maps. With rec {a:{b:1}} and path a.b, rootKV is
   * b's value and parentKV is a. With {a:5}, the walk stops at a, which is not a map, so rootKV is
   * null and parentKV is a. If a is absent, rootKV is null and parentKV stays rec.
   */
  private FamilyInfo setupFamilyInfo(FieldPath path, int id) {
    FamilyInfo info = new FamilyInfo();
    KeyValue kv = null;
    KeyValue lastParentKV = rec;
    InsertContext.OpType opType = InsertContext.OpType.NONE;

    if (path.equals(FieldPath.EMPTY)) {
      kv = rec;
    } else {
      Iterator<FieldSegment> iter = path.iterator();
      DBDocumentImpl curRec = rec;
      FieldSegment field;
      // The loop normally ends through a break: at the last segment, at a missing key, or at a
      // non-map node.
      while ((field = iter.next()) != null) {
        String key = field.getNameSegment().getName();
        KeyValue tmpkv = curRec.map.get(key);
        if (tmpkv == null)
          break;
        // Records the first non-NONE opType met along the path; the assertion expects no second
        // one further down.
        if (tmpkv.opType != InsertContext.OpType.NONE.ordinal()) {
          // We shouldn't be going deeper on an opType already set
          assert (opType == InsertContext.OpType.NONE);
          opType = InsertContext.OpType.valueOf(tmpkv.opType);
        }
        if (field.isLastPath()) {
          kv = tmpkv;
          break;
        } else {
          // Only map nodes are descended into. Any other type ends the walk with no root.
          if (tmpkv.getType() == Value.Type.MAP) {
            lastParentKV = tmpkv;
            curRec = (DBDocumentImpl)(tmpkv);
          }
          else {
            lastParentKV = tmpkv;
            kv = null;
            break;
          }
        }
      }
    }
    info.rootKV = kv;
    info.parentKV = lastParentKV;
    info.familyId = id;
    info.jsonPath = path;
    info.opType = opType;
    // Only a family whose root exists gets a writer. Its root is also tagged as a family root with
    // this id, which isFamilyRoot later matches by identity.
    if (kv != null) {
      info.writer = new ByteWriter();
      kv.setRootOfColumnFamily(true);
      kv.setCFRootId(id);
    }
    return info;
  }

  /**
   * Used by the code that is serializing a record for cached buffers and then adding on top of that.
   */
  public SerializedFamilyInfo[] getSerializedBuffers(Map<FieldPath, Integer> jsonPathMap, Map<Integer, ByteBuffer> cachedBufferMap) {
    assert jsonPathMap.size() > 0;
    assert cachedBufferMap.size() > 0;
    TreeMap<Integer,FamilyInfo> famInfoMap = new TreeMap<>();
    for (Map.Entry<FieldPath, Integer> kv : jsonPathMap.entrySet()) {
       famInfoMap.put(kv.getValue(), new FamilyInfo(kv.getValue(), kv.getKey(), cachedBufferMap.get(kv.getValue())));
    }
    FamilyInfo[] famInfos = new FamilyInfo[famInfoMap.size()];
    int i = 0;
    for (Map.Entry<Integer, FamilyInfo> fi : famInfoMap.entrySet()) {
      famInfos[i++] = fi.getValue();
    }
    return famInfos;
  }

  /**
   * Serializes the document into one buffer per family root.
   * OPType rules are applied and found for each family root.
   */

  public SerializationContext serializeFamilies(DBDocumentImpl record, Map<FieldPath, Integer> jsonPathMap) {
    setupFamilyList(record, jsonPathMap);
    // A full-record operation marks create, update and delete times valid on the whole record.
    if (isFullRecordOp()) {
      TimeDescriptor.setCreateTimeValid(record);
      TimeDescriptor.setUpdateTimeValid(record);
      TimeDescriptor.setDeleteTimeValid(record);
    }
    for (int  i = 0; i < familyInfoList.length; i++) {
      FamilyInfo info = familyInfoList[i];
      // The root is absent. It is deleted on a full-record op or when the parent is not a map.
      // Otherwise the opType decides: NONE or MERGE leave it alone, and any other op such as
      // DELETE or SET drops the family.
      if (info.rootKV == null) {
        if (isFullRecordOp()) {
          info.action = SerializationAction.DELETE_FAMILY;
        }
        else if (info.parentKV.getType() != Value.Type.MAP) {
          // Discard columnFamilies that are custom and no longer available
          info.action = SerializationAction.DELETE_FAMILY;
        } else if (info.opType == InsertContext.OpType.NONE) {
          info.action = SerializationAction.NO_ACTION;
        } else if (info.opType != InsertContext.OpType.MERGE) {
          info.action = SerializationAction.DELETE_FAMILY;
        } else {
          info.action = SerializationAction.NO_ACTION;
        }
      } else {
        info.action = SerializationAction.SET;
        // The default (empty-path) family serializes the whole record through its own writer.
        if (info.jsonPath.equals(FieldPath.EMPTY)) {
          rec.serializeToRowCol(info.writer, this);
        } else {
          // A non-default family is written as a fresh root holding only this family's value under
          // "v". The root's time-valid flags are copied from rootKV when opType is NONE; other ops
          // take a fixed set.
          DBDocumentImpl dummyRoot = new DBDocumentImpl();
          if (isFullRecordOp()) {
            TimeDescriptor.setCreateTimeValid(dummyRoot);
            TimeDescriptor.setUpdateTimeValid(dummyRoot);
            TimeDescriptor.setDeleteTimeValid(dummyRoot);
          } else {
            switch (info.opType) {
              case NONE:
                if (TimeDescriptor.isCreateTimeValid(info.rootKV)) {
                  TimeDescriptor.setCreateTimeValid(dummyRoot);
                }

                if (TimeDescriptor.isUpdateTimeValid(info.rootKV)) {
                  TimeDescriptor.setUpdateTimeValid(dummyRoot);
                }

                if (TimeDescriptor.isDeleteTimeValid(info.rootKV)) {
                  TimeDescriptor.setDeleteTimeValid(dummyRoot);
                }
                break;

              case DELETE:
                assert TimeDescriptor.isDeleteTimeValid(info.rootKV) == true;
                assert TimeDescriptor.isCreateTimeValid(info.rootKV) == false;
                assert TimeDescriptor.isUpdateTimeValid(info.rootKV) == true;

                TimeDescriptor.setUpdateTimeValid(dummyRoot);
                TimeDescriptor.setDeleteTimeValid(dummyRoot);
                break;

              case MERGE:
              case APPEND:
              case INCREMENT:
                assert TimeDescriptor.isDeleteTimeValid(info.rootKV) == false;
                assert TimeDescriptor.isCreateTimeValid(info.rootKV) == true;
                assert TimeDescriptor.isUpdateTimeValid(info.rootKV) == true;

                TimeDescriptor.setCreateTimeValid(dummyRoot);
                TimeDescriptor.setUpdateTimeValid(dummyRoot);
                break;

              case SET:
              case SET_OR_REPLACE:
                assert TimeDescriptor.isCreateTimeValid(info.rootKV) == true;
                assert TimeDescriptor.isUpdateTimeValid(info.rootKV) == true;

                TimeDescriptor.setCreateTimeValid(dummyRoot);
                TimeDescriptor.setUpdateTimeValid(dummyRoot);
                TimeDescriptor.setDeleteTimeValid(dummyRoot);
                break;

              default:
                break;
            }
          }
          // The shallow copy lets the root flag be cleared here without touching the original,
          // which setupFamilyInfo marked as a family root. The time descriptor and opType are
          // carried over by hand.
          currentKV = info.rootKV.shallowCopy();
          // Copy this from the existing path.
          currentKV.timeDescriptor = info.rootKV.timeDescriptor;
          currentKV.opType = info.rootKV.opType;
          currentKV.setRootOfColumnFamily(false);
          dummyRoot.map.put("v", currentKV);
          // Reset so that the check below sees only what this family's serialization reports.
          hasMutation = false;
          dummyRoot.serializeToRowCol(info.writer, this);
        }
        // If there were no actual mutation operations on the fields in the path.
        if (!isFullRecordOp() && !hasMutation) {
          if (info.opType == InsertContext.OpType.NONE) {
            info.action = SerializationAction.NO_ACTION;
            info.writer = null;
          }
        }
      }
    }
    return this;
  }

  /**
   * The list of SerializedFamilyInfo objects can be used to update or delete ByteBuffer at each
   * family level.
   */
  public SerializedFamilyInfo[] getSerializedBuffers() {
    return familyInfoList;
  }

  /**
   * Checks whether a KeyValue is the root of one of the column families.
   */
  boolean isFamilyRoot(KeyValue kv) {
      if (familyInfoList == null || currentKV == kv)
        return false;

    for (int i = 1; i <= familyInfoList.length; i++) {
      int index = (i + lastSearchIndex) % familyInfoList.length;
      if (familyInfoList[index].rootKV == kv) {
        lastSearchIndex = i;
        return true;
      }
    }
     return false;
  }

  public SerializationContext setHasArrayProjection() {
    flags = 1;
    return this;
  }

  public boolean hasArrayProjection() {
    return flags != 0;
  }

  public SerializationContext setFullRecordOp(boolean value) {
    fullRecordOp = value;
    return this;
  }

  public boolean isFullRecordOp() {
    return fullRecordOp;
  }

  public SerializationContext setHasMutation(boolean value) {
    hasMutation = value;
    return this;
  }

  public boolean hasMutation() {
    return hasMutation;
  }

  /**
   * A prefix belongs to cfPath unless it is itself some other family's path. With families a and
   * a.b, for cfPath a.b: prefix a gives false, a.b gives true, and a.b.c (not a family) gives
   * true.
   */
  private boolean pathIsOwner(String pathSoFar, FieldPath cfPath, Map<FieldPath, Integer> jsonPathMap) {
    FieldPath curPath = FieldPath.parseFrom(pathSoFar);
    Integer idx = jsonPathMap.get(curPath);
    if (idx != null && !cfPath.equals(curPath)) {
      return false;
    }
    return true;
  }
  /**
   * Creates a DBDocument tree from all the ByteBuffer buffers within the FamilyMap.
   * The first entry of jsonPathMap is the default family.
   */
  DBDocumentImpl decode(Map<Integer, ByteBuffer> map, Map<FieldPath, Integer> jsonPathMap, Map<Integer, String> idToCFNameMap, Map<String, FieldPath> fieldPathMap, DBDocumentImpl rec) {

    // The chosen builder is also what newKeyValue uses afterwards.
    if (decodeTimestamp) {
      builder = DBValueWithTSBuilder.keyValueWithTSBuilder;
    }
    else {
      builder = DBValueBuilderImpl.KeyValueBuilder;
    }

    Iterator<Map.Entry<FieldPath, Integer>> iter = jsonPathMap.entrySet().iterator();
    ProjectionState rootProjState = null;

    // With projection, the root spans all the sorted projected paths as their ancestor;
    // without projection, everything is a descendent.

    if (paths != null && paths.length > 0) {
      rootProjState = new ProjectionState(0, paths.length-1, ProjectionState.State.ANCESTOR);
    } else {
      rootProjState = this.DESCENDENT;
    }
    // Relies on the iterator order, where entry 0 is the default family.
    for (int i = 0; i < jsonPathMap.size(); i++) {
      Map.Entry<FieldPath, Integer> e = iter.next();
      FieldPath path = e.getKey();
      int cfId = e.getValue();
      ByteBuffer buf = map.get(cfId);
      // The default family is read straight into rec, with the root projection state when pruning.
      if (i == 0) {
        // Avoid unnecessary object creation cycles for families that don't have values.
        if (buf != null) {
          if (shouldPrunePaths()) {
            setCurrentPath(FieldPath.EMPTY);
            setCurrentProjectionState(rootProjState);
          }

          rec.deserializeFromRowCol(buf, fieldPathMap, this);
        }
      } else {

        // Non-default families wholly outside the projection are not deserialized at all.
        ProjectionState cfProjState = getProjectionState(rootProjState, path);

        // Avoid unnecessary object creation cycles for families that don't have values.
        if (buf != null && !cfProjState.isUnrelated()) {
          DBDocumentImpl r = new DBDocumentImpl();

          if (shouldPrunePaths()) {
            setCurrentPath(path);
            setCurrentProjectionState(cfProjState);
          }

          r.deserializeFromRowCol(buf, fieldPathMap, this);
          // The family's value sits under the dummy field of the temporary document and is
          // attached to rec at the family path.
          KeyValue kv = r.getKeyValue(Constants.DUMMY_FIELDPATH_V);
          if (kv != null) {
            kv.setRecursiveNonDefaultColumnFamily(true, cfId);
            rec.set(path, kv);
            Iterator<FieldSegment> fpiter = path.iterator();
            String pathSoFar = null;
            FieldSegment field;
            // Builds the dotted prefixes of the family path (a, a.b, ...). It tags each prefix
            // that is not another family's root as part of this family with its id.
            while (fpiter.hasNext()) {
              field = fpiter.next();
              String thisKey = field.getNameSegment().getName();
              if (pathSoFar == null) {
                pathSoFar = thisKey;
              } else {
                pathSoFar = pathSoFar + "." + thisKey;
              }
              boolean ret = pathIsOwner(pathSoFar, path, jsonPathMap);
              if (ret) {
                // The prefix is expected to exist here, because rec.set(path, kv) has just placed
                // the value at its full path.
                kv = rec.getKeyValue(pathSoFar);
                kv.setPartOfNonDefaultColumnFamily(true);
                kv.setCFRootId(cfId);
              }
            }
          }
        }
      }
    }
    return rec;
  }

  public SerializationContext setStoreRowTS(boolean value) {
    storeRowTS = value;
    return this;
  }

  public boolean storeRowTS() {
    return storeRowTS;
  }

  /**
   * Set the Base Time for the document.
   */
  public SerializationContext setBaseTime(long time, int uniq) {
    baseTime = new TimeAndUniq(time, uniq);
    return this;
  }

  public SerializationContext setBaseTime(TimeAndUniq time) {
    baseTime = time;
    return this;
  }

  public TimeAndUniq getBaseTime() {
    return baseTime;
  }

  public TimeAndUniq[] getBaseCudTime()
  {
    return baseCudTimes;
  }

  public TimeDescriptor.TimeStampState[] getBaseCudTimeState() {
    return baseCudTimeStates;
  }

  public TimeAndUniq[] getCudTime() {
    return cudTimes;
  }

  public TimeDescriptor.TimeStampState[] getCudTimeState() {
    return cudTimeStates;
  }

  /**
   * Requires the arrays created by setDecodeTimestamp(true).
   */
  public SerializationContext clearCudTimeAndStates() {
    for (int i = 0; i < 3; i++) {
      cudTimes[i].setTime(0L);
      cudTimes[i].setUniq(0);
      cudTimeStates[i] = TimeDescriptor.TimeStampState.NOT_SET;
    }
    return this;
  }

  /**
   * Uses the builder chosen in decode, so it needs decode to have run first.
   */
  public KeyValue newKeyValue() {
    return builder.newDBValue();
  }

  public boolean shouldPrunePaths() { return shouldPrunePaths; }

  /**
   * Removes duplicates, sorts the strings and parses each one; null or empty input gives null.
   */
  public static FieldPath[] getFieldPaths(String[] ps) {
    if (ps == null || ps.length == 0) return null;
    Set<String> set = new HashSet<String>();
    for (int i = 0; i < ps.length; i++) {
      set.add(ps[i]);
    }
    String[] p = new String[set.size()];
    set.toArray(p);
    // Sorting keeps paths with a common prefix next to each other, which the contiguous index
    // ranges in getProjectionState depend on.
    Arrays.sort(p);
    FieldPath[] fieldPaths = new FieldPath[p.length];
    for (int i = 0; i < p.length; i++) {
      fieldPaths[i] = FieldPath.parseFrom(p[i]);
    }
    return fieldPaths;
  }

  /**
   * The array is used as given, without deduplication or sorting.
   */
  public SerializationContext setProjectedPaths(FieldPath[] fieldPaths) {
    if (fieldPaths == null || fieldPaths.length == 0) {
      paths = null;
      shouldPrunePaths = false;
    } else {
      paths = fieldPaths;
      shouldPrunePaths = true;
    }
    return this;
  }

  /**
   * Same dedupe, sort and parse as getFieldPaths, but it also turns on pruning.
   */
  public SerializationContext setProjectedPaths(String[] ps) {
    if (ps == null || ps.length == 0) {
      paths = null;
      shouldPrunePaths = false;
    } else {
      shouldPrunePaths = true;
      Set<String> set = new HashSet<String>();
      for (int i = 0; i < ps.length; i++) {
        set.add(ps[i]);
      }
      String[] p = new String[set.size()];
      set.toArray(p);
      Arrays.sort(p);
      paths = new FieldPath[p.length];
      for (int i = 0; i < p.length; i++) {
        paths[i] = FieldPath.parseFrom(p[i]);
      }
    }
    return this;
  }

  /**
   * For ANCESTOR, lowIndex..highIndex is the inclusive range of projected paths lying at or below
   * the field. UNRELATED and DESCENDENT carry no range.
   */
  public static class ProjectionState {
    public int lowIndex;
    public int highIndex;

    public enum State {
      UNRELATED, ANCESTOR, DESCENDENT
    }

    State state;
    /**
     * Only for range-less states; an ANCESTOR must use the three-argument form.
     */
    public ProjectionState(State type) {
      state = type;
      assert(state != State.ANCESTOR);
    }
    public ProjectionState(int low, int high, State type) {
      lowIndex = low;
      highIndex = high;
      state = type;
    }
    public boolean isAncestor() {
      return state == State.ANCESTOR;
    }
    public boolean isDescendent() {
      return state == State.DESCENDENT;
    }
    public boolean isUnrelated() {
      return state == State.UNRELATED;
    }
    public String toString() {
       return "Low Index: " + lowIndex + ", High Index: " + highIndex + " State: " + state;
    }
  }
  /**
   * Shared instances returned by getProjectionState, so their fields should not be changed.
   */
  public static ProjectionState UNRELATED = new ProjectionState(ProjectionState.State.UNRELATED);
  public static ProjectionState DESCENDENT = new ProjectionState(ProjectionState.State.DESCENDENT);

  /**
   * Example with paths [a.b, a.c, d] and parent ANCESTOR [0,2]. Path a gives ANCESTOR [0,1]; a.b.x
   * gives DESCENDENT; d gives DESCENDENT because low equals high and the path is identical; e
   * gives UNRELATED.
   */
  public ProjectionState getProjectionState(ProjectionState parentProjState, FieldPath path) {
    // If we knew for sure that this fieldpath is either ancestor or descendent or unrelated to the parent projection state
    if (parentProjState.isUnrelated() || parentProjState.isDescendent())
    { return parentProjState;}
    int low = parentProjState.lowIndex;
    int high = parentProjState.highIndex;
    int i = low;
    for (;i <= high; i++) {
      // The scan stops at the first projected path at or below this one; a projected path above
      // this one means the field is fully included.
      if (path.isAtOrAbove(paths[i]))
        break;
      else if (path.isAtOrBelow(paths[i]))
        return DESCENDENT;
    }
    if (i == high+1) // no projected prefix seen. Nothing interesting.
      return UNRELATED;

    low = i++;
    // Extends the range while consecutive projected paths remain at or below this path.
    for (;i <= high;i++) {
      if (!path.isAtOrAbove(paths[i])) {
        break;
      }
    }
    high = i-1; // We now know the range of projection prefixes , [low,high] seen so far.
    // A single matching path that is not identical means only part of this field is projected.
    if (low < high) {
      return new ProjectionState(low, high, ProjectionState.State.ANCESTOR);
    } else { // low == high, check if they are identical.
      if (path.compareTo(paths[low]) == 0)
        return DESCENDENT;
      else
        return new ProjectionState(low, high, ProjectionState.State.ANCESTOR);
    }
  }


  /**
   * Set by decode before each family is deserialized, together with the projection state, when
   * pruning is on.
   */
  public SerializationContext setCurrentPath(FieldPath p) {
    currentPath = p;
    return this;
  }
  public FieldPath currentPath() { return currentPath; }


  public SerializationContext setCurrentProjectionState(ProjectionState s) {
    currentProjState = s;
    return this;
  }

  public ProjectionState currentProjectionState() {
    return currentProjState;
  }

  /**
   * Defaults to true.
   */
  public boolean isCheckFieldName() {
    return checkFieldName;
  }

  public SerializationContext setCheckFieldName(boolean checkFieldName) {
    this.checkFieldName = checkFieldName;
    return this;
  }

}
