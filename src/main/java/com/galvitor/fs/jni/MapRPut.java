package com.galvitor.fs.jni;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Holds the cells of a single row to be put, together with its key, family,
 * timestamp and put type.
 */
public class MapRPut extends MapRAsyncRpc {

  private static final int SIZEOF_LONG = 8;

  public byte[] key;

  public int numCells;

  /**
   * Remember the row timestamp while creating the row.
   */
  public long rowTimeStamp;

  public byte type;

  public long rowTotalBytes;

  public MapRKeyValue[] keyvals;

  public int numFamilies;

  public int[] families;

  public int[] cellsPerFamily;

  public int status;

  public MapRPut next;

  public MapRPut() {
  }

  public MapRKeyValue[] getKeyValues() {
    return keyvals;
  }

  /**
   * Construct the MapRPut object. This method is private and is only called by
   * the constructors; it is where all keyvalues are created.
   * 
   * @param Key
   *          the key for the row.
   * @param familiesM
   *          the family to which the columns belong to
   * @param Qualifiers
   *          the qualifiers of the columns.
   * @param values
   *          the actual value of the columns.
   * @param timestamp
   *          the timestamp for the row
   * @param type1
   *          the mode in which this put is done.
   */
  private void MapRPutCommon(byte[] Key, int familiesM, byte[][] Qualifiers,
      byte[][] values, long timestamp, byte type1) {
    key = Key;
    type = type1;
    // Null Qualifiers means zero cells, and keyvals then stays null. Otherwise values needs at
    // least as many entries as Qualifiers.
    numCells = (Qualifiers != null) ? Qualifiers.length : 0;
    // A put built here always spans exactly one family holding all numCells cells.
    numFamilies = 1;
    families = new int[numFamilies];
    families[0] = familiesM;
    cellsPerFamily = new int[numFamilies];
    cellsPerFamily[0] = numCells;
    // Key must not be null, since its length seeds the row size.
    rowTotalBytes = key.length; // initialize the total row size while creating
                                // the row.
    rowTimeStamp = timestamp;
    // Create all the keyvalue objects while creating the row.
    if (numCells > 0) {
      keyvals = new MapRKeyValue[numCells];
      for (int i = 0; i < numCells; i++) {
        boolean isFirstColInFam = false;
        boolean isLastColInFam = false;
        if ((i == 0) || !Arrays.equals(Qualifiers[i - 1], Qualifiers[i]))
          isFirstColInFam = true;
        if ((i == numCells - 1) || !Arrays.equals(Qualifiers[i], Qualifiers[i+1]))
          isLastColInFam = true;
        keyvals[i] = new MapRKeyValue(Qualifiers[i], values[i], timestamp,
            isFirstColInFam, isLastColInFam);
        // Each cell adds its qualifier and value lengths plus 8. For example, a 3-byte key with
        // one cell of a 4-byte qualifier and a 10-byte value totals 3 + 4 + 10 + 8 = 25.
        rowTotalBytes += Qualifiers[i].length + values[i].length + SIZEOF_LONG;
      }
    }
  }

  /*
   * Create a Object with the passed on parametes. This constructor by default
   * sets the type of the put to be async
   */
  public MapRPut(byte[] Key, int families, byte[][] Qualifiers,
      byte[][] values, long timestamp) {
    // Without an explicit type, a put is async.
    MapRPutCommon(Key, families, Qualifiers, values, timestamp,
        MapRConstants.PutConstants.TYPE_PUT_ROW_ASYNC);
  }

  /*
   * Create a Put object with all the parameters, including the type of the put.
   */
  public MapRPut(byte[] Key, int families, byte[][] Qualifiers,
      byte[][] values, long timestamp, byte type) {
    MapRPutCommon(Key, families, Qualifiers, values, timestamp, type);
  }

  /** 
   * Create a new object having all the fields and set the CallBackQueue
   * 
   * @param Key
   *            the row
   * @param families
   *            the column family value
   * @param Qualifiers
   *            the column qualifier
   * @param values
   *            the actual value
   * @param timestamp
   *            the timestamp of the row
   * @param req
   *            the request that is sent by user
   * @param cbq
   *            the callback Queue in which completed requests are inserted
   */
  public MapRPut(byte[] Key, int families, byte[][] Qualifiers, byte[][] values,
      long timestamp, Object req, MapRCallBackQueue cbq) {
    // MapRPutCommon does not touch request or cbq, so setting them first is fine.
    request = req;
    this.cbq = cbq;
    MapRPutCommon(Key, families, Qualifiers, values, timestamp,
        MapRConstants.PutConstants.TYPE_PUT_ROW_ASYNC);
  }

  /**
   * Completes every put chained through next, starting with this one. All of them get the same
   * result: null when this put's status is 0, otherwise one shared Exception built from this put's
   * status.
   */
  public void done() {
    LinkedList<Object> req = new LinkedList<Object>();
    LinkedList<Object> reps = new LinkedList<Object>();
    Exception exp = null;
    if (status != 0) {
      exp = new Exception("Error in inserting row " + status);
    }
    MapRPut temp = this;
    while (temp != null) {
      // Puts without a request are skipped, so req and reps stay equal in length and paired by
      // position.
      if (temp.getAsyncRequest() != null) {
        req.add(temp.getAsyncRequest());
        reps.add(exp);
      }
      MapRPut holdTemp = temp;
      temp = temp.next;
      // Each node is unlinked as the walk passes it. The chain is taken apart, and a second done()
      // reaches only this put.
      holdTemp.next = null;
    }
    // Called once with all requests, even when both lists are empty.
    callback(req, reps);
  }
}
