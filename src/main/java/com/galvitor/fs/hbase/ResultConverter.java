package com.galvitor.fs.hbase;

import com.galvitor.fs.jni.MapRResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;

/**
 * Turns a table row read natively (MapRResult) into an HBase Result holding what the row has:
 * one Put cell per stored version. Delete marks are left out (a Result holds data, as an HBase
 * read returns it). Families are named through familyIdMap; a family id the map lacks (or a null
 * map) is named by its number.
 */
public class ResultConverter {

  private ResultConverter() {
  }

  /**
   * @param row the row key to give the cells; null takes the key at the start of the result
   */
  public static Result toHBaseResult(MapRResult result, byte[] row, Map<Integer, String> familyIdMap) {
    if (row == null) {
      row = Arrays.copyOf(result.bufBytes, result.keyLength);
    }
    List<Cell> cells = new ArrayList<Cell>();
    int colPos = 0;
    int cellPos = 0;
    for (int famPos = 0; famPos < result.cfIds.length; famPos++) {
      int id = result.cfIds[famPos];
      String name = familyIdMap == null ? null : familyIdMap.get(id);
      byte[] family = (name == null ? String.valueOf(id) : name).getBytes(StandardCharsets.UTF_8);
      for (int c = 0; c < result.cellsPerFamily[famPos]; c++, colPos++) {
        int qlen = result.getColumnLengths()[colPos];
        byte[] qualifier = qlen == 0 ? new byte[0]
            : Arrays.copyOfRange(result.bufBytes, result.getColumnOffsets()[colPos],
                result.getColumnOffsets()[colPos] + qlen);
        for (int v = 0; v < result.versions()[colPos]; v++, cellPos++) {
          if (result.getIsColDelete()[cellPos] == 1 || result.getIsColDeleteExact()[cellPos] == 1) {
            continue;
          }
          int voff = result.getValueOffsets()[cellPos];
          byte[] value = Arrays.copyOfRange(result.bufBytes, voff, voff + result.getValueLengths()[cellPos]);
          cells.add(new KeyValue(row, family, qualifier, result.getTimeStamps()[cellPos],
              KeyValue.Type.Put, value));
        }
      }
    }
    cells.sort(KeyValue.COMPARATOR);
    return Result.create(cells);
  }
}
