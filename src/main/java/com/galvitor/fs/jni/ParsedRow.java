package com.galvitor.fs.jni;

/**
 * Scratch space for decoding a row buffer: where the cell body starts and how many families,
 * columns and cells it holds.
 */
public class ParsedRow {
  public int bodyOffset;
  public int numFamilies;
  public int numColumns;
  public int numCells;
}
