package com.galvitor.db.impl;

import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.proto.Dbserver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ojai.FieldPath;
import org.ojai.store.QueryCondition;

/**
 * What document tables share in turning requests into row operations: family paths, the
 * families a projection needs, scans, and the family buffers of a row read.
 */
public class MapRDBTableImplHelper {

  private MapRDBTableImplHelper() {
  }

  /** The paths a scan's condition tests and the paths it projects. */
  public static class CondAndProjPaths {
    public Set<FieldPath> condPaths;
    public Set<FieldPath> projPaths;
  }

  public static void setPaths(QueryCondition condition, String[] paths, CondAndProjPaths out) {
    out.condPaths = condition == null ? null : ((ConditionImpl) condition).getProjections();
    if (paths != null) {
      out.projPaths = new LinkedHashSet<FieldPath>();
      for (String p : paths) {
        out.projPaths.add(FieldPath.parseFrom(p));
      }
    }
  }

  /**
   * The JSON path of a column of a family: the family's own path followed by the qualifier.
   */
  public static FieldPath cfQualifierToJsonPath(String familyName, String qualifier,
                                                List<Dbserver.ColumnFamilyAttr> cfAttrs) {
    String base = "";
    for (Dbserver.ColumnFamilyAttr attr : cfAttrs) {
      if (attr.getSchFamily().getName().equals(familyName)) {
        base = attr.getSchFamily().getJsonFamilyPath();
        break;
      }
    }
    if (base.isEmpty()) {
      return FieldPath.parseFrom(qualifier);
    }
    return qualifier == null || qualifier.isEmpty() ? FieldPath.parseFrom(base)
        : FieldPath.parseFrom(base + "." + qualifier);
  }

  /**
   * The families a read of the paths needs (null: all): the family holding each path and, unless
   * embedded families are left out, the families nested under it.
   */
  public static int[] toRowConstraint(BaseJsonTable table, String[] paths) {
    if (paths == null || paths.length == 0) {
      return null;
    }
    boolean withEmbedded = !(table instanceof MapRDBTableImpl) || !((MapRDBTableImpl) table).isExcludeEmbeddedFamily();
    Set<Integer> ids = new LinkedHashSet<Integer>();
    for (String p : paths) {
      FieldPath fp = FieldPath.parseFrom(p);
      if (fp.equals(FieldPath.EMPTY)) {
        return null; // the whole document
      }
      FieldPath holder = null;
      for (FieldPath fam : table.getJsonPathMap().keySet()) {
        // the default family's path is the empty one, above every field (isAtOrAbove says no)
        if ((fam.equals(FieldPath.EMPTY) || fam.isAtOrAbove(fp))
            && (holder == null || holder.equals(FieldPath.EMPTY) || holder.isAtOrAbove(fam))) {
          holder = fam;
        }
        if (withEmbedded && fp.isAtOrAbove(fam)) {
          ids.add(table.getJsonPathMap().get(fam));
        }
      }
      if (holder != null) {
        ids.add(table.getJsonPathMap().get(holder));
      }
    }
    int[] out = new int[ids.size()];
    int i = 0;
    for (Integer id : ids) {
      out[i++] = id;
    }
    return out;
  }

  /**
   * A scan of the rows the condition can select: from the first to the last of its row key
   * ranges, over the families the fields need; the condition rides along to be tested on each
   * row read.
   */
  public static MapRScan toMapRScan(BaseJsonTable table, QueryCondition condition,
                                    boolean useKeyRange, boolean withCondition, String[] fields) {
    MapRScan scan = new MapRScan();
    if (useKeyRange && condition != null) {
      List<ConditionNode.RowkeyRange> ranges = table.getRowkeyRanges(condition);
      if (ranges.isEmpty()) {
        // nothing can match: an empty range
        scan.startRow = new byte[] {0};
        scan.stopRow = new byte[] {0};
      } else {
        byte[] start = ranges.get(0).getStartRow();
        byte[] stop = ranges.get(ranges.size() - 1).getStopRow();
        scan.startRow = start;
        scan.stopRow = stop;
      }
    }
    if (withCondition) {
      scan.condition = condition;
    }
    if (condition == null || !withCondition) {
      scan.families = toRowConstraint(table, fields);
    }
    return scan;
  }

  /**
   * The families of a row read, each as the little-endian buffer of its newest whole-family cell;
   * families left empty are skipped.
   */
  public static Map<Integer, ByteBuffer> familyBuffers(MapRResult r) {
    Map<Integer, ByteBuffer> map = new LinkedHashMap<Integer, ByteBuffer>();
    int col = 0;
    int cell = 0;
    int[] versions = r.versions();
    int[] colLens = r.getColumnLengths();
    int[] valOffs = r.getValueOffsets();
    int[] valLens = r.getValueLengths();
    for (int f = 0; f < r.cfIds.length; f++) {
      for (int c = 0; c < r.cellsPerFamily[f]; c++, col++) {
        if (colLens[col] == 0 && versions[col] > 0 && valLens[cell] > 0) {
          map.put(r.cfIds[f], ByteBuffer.wrap(r.bufBytes, valOffs[cell], valLens[cell]).slice()
              .order(ByteOrder.LITTLE_ENDIAN));
        }
        cell += versions[col];
      }
    }
    return map;
  }

  static List<String> toList(String[] a) {
    List<String> l = new ArrayList<String>();
    if (a != null) {
      for (String s : a) {
        l.add(s);
      }
    }
    return l;
  }
}
