package com.galvitor.fs.jni;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * One row read from a table. bufBytes holds the row key (keyLength bytes) followed by the cell
 * body: int families; per family int id, int columns; per column int qualifier length, the
 * qualifier, int versions; per version long timestamp, byte delete mark (0 none, 1 column
 * delete, 2 exact delete), int value length, the value (all big-endian). DecodeByteBuf fills the
 * arrays below from it, with offsets into bufBytes. A qualifier of length 0 stands for the whole
 * family.
 */
public class MapRResult {
  public byte[] bufBytes;
  public int keyLength;
  public int length;
  public int[] cfIds = new int[0];
  public int[] cellsPerFamily = new int[0];
  public int[] familyOffsets = new int[0];
  private int[] columnOffsets = new int[0];
  private int[] columnLengths = new int[0];
  private int[] versions = new int[0];
  private long[] timeStamps = new long[0];
  private int[] valueOffsets = new int[0];
  private int[] valueLengths = new int[0];
  private int[] isColDelete = new int[0];
  private int[] isColDeleteExact = new int[0];
  private boolean isDelete;

  public MapRResult() {
  }

  /** Takes a row: its key followed by its cell body, and decodes it. */
  public void setRow(byte[] key, byte[] body) {
    bufBytes = new byte[key.length + body.length];
    System.arraycopy(key, 0, bufBytes, 0, key.length);
    System.arraycopy(body, 0, bufBytes, key.length, body.length);
    keyLength = key.length;
    length = bufBytes.length;
    DecodeByteBuf(new ParsedRow());
  }

  public void setIsDelete(boolean isDelete) {
    this.isDelete = isDelete;
  }

  public void DecodeByteBuf(ParsedRow prow) {
    ByteBuffer b = ByteBuffer.wrap(bufBytes, 0, length);
    b.position(keyLength);
    prow.bodyOffset = keyLength;
    if (b.remaining() < 4) {
      prow.numFamilies = prow.numColumns = prow.numCells = 0;
      cfIds = cellsPerFamily = familyOffsets = new int[0];
      columnOffsets = columnLengths = versions = valueOffsets = valueLengths = new int[0];
      isColDelete = isColDeleteExact = new int[0];
      timeStamps = new long[0];
      return;
    }
    // first pass counts, second pass fills
    for (int pass = 0; pass < 2; pass++) {
      b.position(keyLength);
      int nf = b.getInt(), col = 0, cell = 0;
      if (pass == 1) {
        cfIds = new int[nf]; cellsPerFamily = new int[nf]; familyOffsets = new int[nf];
        columnOffsets = new int[prow.numColumns]; columnLengths = new int[prow.numColumns];
        versions = new int[prow.numColumns];
        timeStamps = new long[prow.numCells]; valueOffsets = new int[prow.numCells];
        valueLengths = new int[prow.numCells]; isColDelete = new int[prow.numCells];
        isColDeleteExact = new int[prow.numCells];
      }
      for (int f = 0; f < nf; f++) {
        int famOff = b.position();
        int id = b.getInt(), nc = b.getInt();
        if (pass == 1) { cfIds[f] = id; cellsPerFamily[f] = nc; familyOffsets[f] = famOff; }
        for (int c = 0; c < nc; c++, col++) {
          int ql = b.getInt();
          if (pass == 1) { columnOffsets[col] = ql == 0 ? 0 : b.position(); columnLengths[col] = ql; }
          b.position(b.position() + ql);
          int nv = b.getInt();
          if (pass == 1) versions[col] = nv;
          for (int v = 0; v < nv; v++, cell++) {
            long ts = b.getLong();
            byte del = b.get();
            int vl = b.getInt();
            if (pass == 1) {
              timeStamps[cell] = ts; isColDelete[cell] = del == 1 ? 1 : 0;
              isColDeleteExact[cell] = del == 2 ? 1 : 0;
              valueOffsets[cell] = b.position(); valueLengths[cell] = vl;
            }
            b.position(b.position() + vl);
          }
        }
      }
      prow.numFamilies = nf;
      prow.numColumns = col;
      prow.numCells = cell;
    }
  }

  public int getBufSize() { return length; }
  public int[] getCellsPerFamily() { return cellsPerFamily; }
  public int[] getCfids() { return cfIds; }
  public int[] getColumnOffsets() { return columnOffsets; }
  public int[] getColumnLengths() { return columnLengths; }
  public int[] getValueOffsets() { return valueOffsets; }
  public int[] getValueLengths() { return valueLengths; }
  public long[] getTimeStamps() { return timeStamps; }
  public int[] versions() { return versions; }
  public int[] getIsColDelete() { return isColDelete; }
  public int[] getIsColDeleteExact() { return isColDeleteExact; }
  public boolean getIsDelete() { return isDelete; }
  public int getKeyLength() { return keyLength; }

  public ByteBuffer getKey() {
    return ByteBuffer.wrap(bufBytes, 0, keyLength).slice();
  }

  /** Each family's part of a JSON row (the rowcol value its whole-family cell holds), by family id. */
  public Map<Integer, ByteBuffer> getJsonByteBufs() {
    return com.galvitor.db.impl.MapRDBTableImplHelper.familyBuffers(this);
  }
}
