package com.galvitor.fs.jni;

/**
 * One cell of a put: qualifier, value and timestamp, with whether it opens or closes the run of
 * cells of its family.
 */
public class MapRKeyValue {
  public byte[] qualifier;
  public byte[] value;
  public long timestamp;
  public boolean isFirstColInFam;
  public boolean isLastColInFam;

  public MapRKeyValue(byte[] qualifier, byte[] value, long timestamp,
                      boolean isFirstColInFam, boolean isLastColInFam) {
    this.qualifier = qualifier;
    this.value = value;
    this.timestamp = timestamp;
    this.isFirstColInFam = isFirstColInFam;
    this.isLastColInFam = isLastColInFam;
  }
}
