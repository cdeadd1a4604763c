/*
 * Hands out container ids in contiguous chunks from an in-memory pool that a background
 * replenisher thread refills by scanning id bitmaps. Consumers call generateCID or allocateIds;
 * when the pool is empty they signal needRefill and block on cidsAvailable, while the thread in
 * run wakes, scans forward from cursorTuple through windows filled in by every IdScanTable, and
 * pushes free runs into CidPool. The pool, the cursor and the replenish scan are guarded by the
 * single cidPoolLock. Ids carry a generation that goes up by one each time the scan wraps past
 * CID_RANGE_END, and a "cid.generation" tuple rounded up from the last id handed out is written to
 * the config table only when it passes the stored one.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.ConfigTable;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CIDGenerator implements Runnable {

  /**
   * One lock guards the pool, the cursor and the scan; needRefill wakes the replenisher, and
   * cidsAvailable wakes consumers blocked on an empty pool.
   */
  final Lock cidPoolLock = new ReentrantLock();
  final Condition needRefill = cidPoolLock.newCondition();
  final Condition cidsAvailable = cidPoolLock.newCondition();
  private Thread replenisher;

  //////////////////////////////////////////////////
  // Internal classes
  //////////////////////////////////////////////////

  /**
   * Convenience class to hold the cldb global container generation number and a valid container id
   */
  private class CidGenTuple {

    final int cid;
    final int generation;

    CidGenTuple(int id, int gen) {
      cid = id;
      generation = gen;
    }

    @Override
    public String toString() {
      // Produces "cid.generation", the same form createInstance parses back when it reads the
      // generation after the '.'.
      return cid + Character.toString('.') + generation;
    }
  }

  private class CidPool {

    /**
     * Chunks are kept in scan order; numAvailable mirrors their total so numAvailableCids can be
     * read without taking the lock.
     */
    private LinkedList<CidEntry> cidEntryList = new LinkedList<CidEntry>();
    private AtomicInteger numAvailable = new AtomicInteger();

    CidPool() {
    }

    /**
     * Appends a chunk, folding it into the tail chunk when both have the same generation and the
     * new one starts right after the tail's last id, so an entry ending at 109 and one starting at
     * 110 become one chunk.
     */
    void add(CidEntry entry) {
      cidPoolLock.lock();
      try {
        if (cidEntryList.isEmpty()) {
          if (LOG.isDebugEnabled()) {
            logDebug("Adding " + entry.toString() + " as first CidEntry");
          }
          cidEntryList.add(entry);
        } else {
          CidEntry prevEntry = cidEntryList.get(cidEntryList.size() - 1);
          if (canMergeCidEntries(prevEntry, entry)) {
            prevEntry.numCids += entry.numCids;
          } else {
            cidEntryList.add(entry);
          }
        }
        numAvailable.addAndGet(entry.numCids);
      } finally {
        cidPoolLock.unlock();
      }
    }

    private boolean canMergeCidEntries(CidEntry prevEntry, CidEntry entry) {
      return ((prevEntry.generation == entry.generation) &&
          (prevEntry.getLastCid() + 1 == entry.startCid));
    }

    /**
     * The lock is reentrant, so the nested lock taken by each add call succeeds while this loop
     * holds it, and the whole batch lands atomically.
     */
    void addAll(List<CidEntry> pool) {
      cidPoolLock.lock();
      try {
        for (CidEntry entry : pool) {
          add(entry);
        }
      } finally {
        cidPoolLock.unlock();
      }
    }

    void clear() {
      cidPoolLock.lock();
      try {
        cidEntryList.clear();
        numAvailable.set(0);
      } finally {
        cidPoolLock.unlock();
      }
    }

    /**
     * Reports the head chunk's first id without consuming it, or null when the pool is empty.
     */
    CidGenTuple peekCid() {
      cidPoolLock.lock();
      try {
        if (cidEntryList.isEmpty()) {
          return null;
        }
        CidEntry ent = cidEntryList.get(0);
        return new CidGenTuple(ent.startCid, ent.generation);
      } finally {
        cidPoolLock.unlock();
      }
    }

    /**
     * Serves from the head chunk only and trims the result to num, so a request larger than the
     * head chunk gets fewer ids and the caller must ask again; a null return means the pool is
     * empty. The head chunk is dropped once popCids leaves it with no ids, and the count
     * subtracted is the trimmed size actually handed out.
     */
    CidEntry getCids(int num) {
      CidEntry ret, ent;
      cidPoolLock.lock();
      try {
        if (cidEntryList.isEmpty()) {
          return null;
        }
        ent = cidEntryList.get(0);
        ret = new CidEntry(ent);
        ent.popCids(num);
        if (ent.numCids == 0) {
          cidEntryList.removeFirst();
        }
        if (ret.numCids > num) {
          ret.numCids = num;
        }
        numAvailable.addAndGet(-(ret.numCids));
        return ret;
      } finally {
        cidPoolLock.unlock();
      }
    }

    int numAvailableCids() {
      return numAvailable.get();
    }

    @Override
    public String toString() {
      StringBuilder msg = new StringBuilder();
      for (CidEntry ent : cidEntryList) {
        if (msg.length() > 0) {
          msg.append(", ");
        }
        msg.append("[" + ent.toString() + "]");
      }
      return "(" + cidEntryList.size() + ") cids:" + numAvailable.get() + msg.toString();
    }
  }

  /**
   * Bit i stands for cid startCid + i over the inclusive window startCid..endCid; a set bit marks
   * an id that cannot be handed out.
   */
  private class CidBitMap {

    private final int startCid;
    private final int endCid;
    private BitSet cidBitMap;

    CidBitMap(int beg, int end, BitSet s) {
      startCid = beg;
      endCid = end;
      cidBitMap = s;
    }

    BitSet getBitSet() {
      return cidBitMap;
    }

    int getStartCid() {
      return startCid;
    }

    int getEndCid() {
      return endCid;
    }

    @Override
    public String toString() {
      return "sCid:" + startCid + " eCid:" + endCid + " size:" + cidBitMap.size();
    }
  }

  /**
   * Nested class to manage ted events
   */
  class TedManager {

    /**
     * This is map of all cidGeneratorEvents and whether they are enabled for a particular ted test.
     * The value can be 1 -> enabled forever
     * -1 -> enabled once
     * 0 -> disabled
     */
    private int tedEvents[] = new int[3];
    private int tedCidGeneratorBumpDelta = 0;
    private int tedGenerationCycleBumpDelta = 0;
    private int tedReplenishDelaySeconds = 0;

    /*
     * For TED testing purpose:
     * enables the replenish event (1102) once with the given delay.
     */
    private void hardcodeReplenishTedEvent(int delay) {
      if (LOG.isInfoEnabled()) {
        logInfo("hardcodeReplenishTedEvent: called with delay " + delay);
      }
      enableTedEventOnce(1102, delay);
    }

    /**
     * An event enabled once (-1) reports true a single time and is then reset to 0; an id past
     * 1102 reports false.
     */
    private boolean isTedEventEnabled(int id) {
      int idx = getCidGeneratorEventId(id);
      if (idx >= tedEvents.length) {
        return false;
      }

      int val = tedEvents[idx];
      if (val == 0) {
        return false;
      }
      if (val == 1) {
        return true;
      }
      tedEvents[idx] = 0;
      return true;
    }

    /**
     * The delta is stored in the field that matches the event id: 1100 bumps the cid, 1101 bumps
     * the generation cycle, and 1102 sets the replenish delay in seconds.
     */
    public void enableTedEvent(int id, int delta) {
      int idx = getCidGeneratorEventId(id);
      if (idx >= tedEvents.length) {
        return;
      }
      tedEvents[idx] = 1;
      if (id == 1100) {
        tedCidGeneratorBumpDelta = delta;
      } else if (id == 1101) {
        tedGenerationCycleBumpDelta = delta;
      } else if (id == 1102) {
        tedReplenishDelaySeconds = delta;
      }
      if (LOG.isInfoEnabled()) {
        logInfo("Enabling ted event " + id);
      }
    }

    public void enableTedEventOnce(int id, int delta) {
      int idx = getCidGeneratorEventId(id);
      if (idx >= tedEvents.length) {
        return;
      }
      tedEvents[idx] = -1;
      if (id == 1100) {
        tedCidGeneratorBumpDelta = delta;
      } else if (id == 1101) {
        tedGenerationCycleBumpDelta = delta;
      } else if (id == 1102) {
        tedReplenishDelaySeconds = delta;
      }
      if (LOG.isInfoEnabled()) {
        logInfo("enableTedEventOnce: Enabling ted event " + id);
      }
    }

    public void disableTedEvent(int id) {
      int idx = getCidGeneratorEventId(id);
      if (idx >= tedEvents.length) {
        return;
      }

      tedEvents[idx] = 0;
      if (id == 1100) {
        tedCidGeneratorBumpDelta = 0;
      }
      if (id == 1101) {
        tedGenerationCycleBumpDelta = 0;
      } else if (id == 1102) {
        tedReplenishDelaySeconds = 0;
      }
      if (LOG.isInfoEnabled()) {
        logInfo("Disabling ted event " + id);
      }
    }

    private int getCidGeneratorEventId(int id) {
      return id - 1100;
    }

    private void handleTedEvents(int eventId) {
    }
  }

  //////////////////////////////////////////////////
  // Class Member Variables
  //////////////////////////////////////////////////

  private static final Logger LOG = LogManager.getLogger(CIDGenerator.class);
  /**
   * cursorTuple is the in-memory point where the next replenish scan starts; onDiskTuple is the
   * last tuple written successfully to the config table.
   */
  private CidGenTuple cursorTuple;
  private CidGenTuple onDiskTuple;

  private final String poolName;
  private final String logStr;
  private int amortizedUpdate;
  private String mutableConfigKey;
  private final int CID_RANGE_BEGIN;
  private final int CID_RANGE_END;
  /**
   * With 60 minutes, logTimedUpdate waits 60000 * 60 ms between health logs.
   */
  private final long STATUS_LOG_DELAY_MINUTES = 60;
  private long updateTimeStampInMillis; // time of the last health update log
  private final int POOL_WATERMARK_LOW;
  private final int POOL_WATERMARK_HIGH;
  private CidPool cidPool;
  public TedManager tedMgr;
  private static ConfigTable configTable = ConfigTable.getInstance();
  private static CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
  private List<IdScanTable> cidTables;

  /**
   * This constructor initializes the min / max ranges, watermarks and amortization factor.
   * The replenisher thread, which refills the inMem cid pool whenever the amount of cids
   * in the pool goes below the low watermark, is started separately by createInstance.
   */
  private CIDGenerator(int minValid, int maxValid, int lowThreshold, int hiThreshold,
      int cidCursorDefault, int cidGenDefault, String name, int amortizeVal,
      String configKey, List<IdScanTable> tables) {
    poolName = name;
    CID_RANGE_BEGIN = minValid;
    CID_RANGE_END = maxValid;
    POOL_WATERMARK_LOW = lowThreshold;
    POOL_WATERMARK_HIGH = hiThreshold;
    cidTables = tables;
    tedMgr = new TedManager();
    amortizedUpdate = amortizeVal;
    mutableConfigKey = configKey;
    // Strips a "cidpool" suffix for the log prefix, so a name such as "rwcidpool" gives "(rw) ";
    // when "cidpool" is absent or at position 0 the whole name is used.
    int idx = name.indexOf("cidpool");
    if (idx > 0) {
      logStr = "(" + name.substring(0, idx) + ") ";
    } else {
      logStr = "(" + name + ") ";
    }
    updateTimeStampInMillis = 0;
    // The cursor and the on-disk tuple start equal, so the first persist happens only once an id
    // passes the starting cid or the generation changes.
    setCursorTuple(cidCursorDefault, cidGenDefault);
    setOndiskTuple(cidCursorDefault, cidGenDefault);
    cidPool = new CidPool();
  }

  /**
   * Kept out of the constructor so the thread starts only after every field is set; createInstance
   * calls it last.
   */
  private void start() {
    replenisher = new Thread(this, poolName);
    replenisher.start();
  }

  private void setCursorTuple(int cid, int gen) {
    cursorTuple = new CidGenTuple(cid, gen);
  }

  private void setOndiskTuple(int cid, int gen) {
    onDiskTuple = new CidGenTuple(cid, gen);
  }

  /**
   * Only the generation is restored from the stored "cid.generation" tuple; the cursor always
   * starts at cidCursorDefault. With no stored tuple, or none containing '.', the generation is 0,
   * and a non-numeric generation makes Integer.valueOf throw NumberFormatException.
   */
  public static CIDGenerator createInstance(int minValid, int maxValid, int lowThreshold,
      int hiThreshold, int cidCursorDefault, String name, int amortizeVal, String configKey,
      List<IdScanTable> tables) {

    int cidGenDefault = 0;
    String tuple = configTable.lookupConfig(configKey);
    if (tuple != null) {
      int idx = tuple.indexOf('.');
      if (idx != -1) {
        cidGenDefault = Integer.valueOf(tuple.substring(idx + 1, tuple.length()));
      }
    }
    CIDGenerator cg = new CIDGenerator(minValid, maxValid, lowThreshold, hiThreshold,
        cidCursorDefault, cidGenDefault, name, amortizeVal, configKey, tables);
    if (LOG.isInfoEnabled()) {
      cg.logInfo("Instance created, cidTuple:" + cidCursorDefault + "." + cidGenDefault);
    }
    cg.start();
    return cg;
  }

  /**
   * configTable is static, so the replacement applies to every instance, including the lookup done
   * in createInstance.
   */
  public static void init(ConfigTable newConfigTable) {
    configTable = newConfigTable;
  }

  /**
   * Loops forever holding the lock for each pass: at or below the low watermark it refills and
   * wakes one waiting consumer; otherwise it sleeps until a consumer signals needRefill or five
   * minutes pass. An interrupt is only logged, and the loop goes on.
   */
  @Override
  public void run() {
    while (true) {
      cidPoolLock.lock();
      try {
        if (cidPool.numAvailableCids() <= POOL_WATERMARK_LOW) {
          replenishPool();
          cidsAvailable.signal();
        } else {
          needRefill.await(5, TimeUnit.MINUTES);
        }
      } catch (InterruptedException e) {
        if (LOG.isInfoEnabled()) {
          logInfo("InterruptedException while waiting for cids to be consumed");
        }
      } finally {
        cidPoolLock.unlock();
      }
    }
  }

  private void logTrace(String msg) {
    LOG.trace(logStr + msg);
  }

  private void logDebug(String msg) {
    LOG.debug(logStr + msg);
  }

  private void logInfo(String msg) {
    LOG.info(logStr + msg);
  }

  private void logWarn(String msg) {
    LOG.warn(logStr + msg);
  }

  private void logError(String msg) {
    LOG.error(logStr + msg);
  }


  /**
   * updateTimeStampInMillis starts at 0, so the first call always logs; this runs outside
   * cidPoolLock.
   */
  private void logTimedUpdate() {
    long now = System.currentTimeMillis();
    // log a health update at most once per STATUS_LOG_DELAY_MINUTES
    if (now >= (updateTimeStampInMillis + (60000L * STATUS_LOG_DELAY_MINUTES))) {
      updateTimeStampInMillis = now;
      CidGenTuple next = cidPool.peekCid();
      logInfo("Health update: nextCid:" + String.valueOf(next) + ", ondiskStats:" + onDiskTuple.toString()
          + ", inMemStats:" + cursorTuple.toString());
    }
  }

  private String getPoolName() {
    return poolName;
  }

  /**
   * Returns the persisted cid, which can be ahead of the last id handed out by up to one
   * amortization step.
   */
  int getCurrentContainerId() {
    return onDiskTuple.cid;
  }

  int getCurrentGenerationNumber() {
    return onDiskTuple.generation;
  }

  String printStats() {
    return (poolName + cidPool.toString() + ", ondiskStats:" + onDiskTuple.toString()
        + ", inMemStats:" + cursorTuple.toString());
  }

  public String printAllStats() {
    String tmp = "cidTables";
    if (cidTables == null) {
      tmp = tmp + " not initialized";
    } else {
      tmp = tmp + " initialized";
    }

    return (tmp + ", Range Begin:" + CID_RANGE_BEGIN + ", Range End:" + CID_RANGE_END
        + ", Pool Min:" + POOL_WATERMARK_LOW + ", Pool Max:" + POOL_WATERMARK_HIGH + ", ConfigKey:"
        + mutableConfigKey + ", AmortizationFactor:" + amortizedUpdate + " " + printStats());
  }

  /**
   * Builds a window starting at the cursor, capped both by the range end and by the configured
   * bitset size, and lets each table mark its taken ids. For example, with cursor 1000, range end
   * 5000 and a 1024-bit cap, the window covers 1000..2023.
   */
  private CidBitMap getAssignableIdsBitMap() {
    int startCid = cursorTuple.cid;
    int bitMapSize = Math.min(CID_RANGE_END - startCid + 1, conf.getMaxAllowedBitsetSize());
    int endCid = cursorTuple.cid + bitMapSize - 1;

    BitSet cidMap = new BitSet(bitMapSize);

    for (IdScanTable table : cidTables) {
      table.getAssignableIdsBitMap(startCid, endCid, cidMap);
    }
    CidBitMap cbm = new CidBitMap(startCid, endCid, cidMap);
    if (LOG.isDebugEnabled()) {
      logDebug("getFreshCidMap: got cidBitMap: " + cbm.toString());
    }
    return cbm;
  }

  /**
   * Finds the first run of clear bits at or after startCid within the window, fills entry with
   * that run and the cursor's generation, and returns false when no clear bit lies inside the
   * window. For example, with a window starting at 1000, bits 0-2 set, 3-6 clear and 7 set, the
   * entry gets startCid 1003 and 4 ids.
   */
  private boolean findCidChunk(CidBitMap cidBitMap, int startCid, CidEntry entry) {
    boolean chunkFound = false;
    BitSet cidMap = cidBitMap.getBitSet();

    int searchBeginIdx = startCid - cidBitMap.getStartCid();
    int clearBitsBeginIdx = cidMap.nextClearBit(searchBeginIdx);
    // nextClearBit returns bitSetLength even if there is no clear bit past that

    int validEndIdx = cidBitMap.getEndCid() - cidBitMap.getStartCid();

    if (LOG.isDebugEnabled()) {
      logDebug("findCidChunk: startCid:" + startCid + ", validEndIdx:" + validEndIdx
          + ", searchBeginIdx:" + searchBeginIdx + ", clearBitsBeginIdx:" + clearBitsBeginIdx);
    }

    while ((!chunkFound) && (clearBitsBeginIdx >= 0) && (clearBitsBeginIdx <= validEndIdx)) {
      // nextSetBit will return -1 if there are no more set bits. It is possible that
      // there are no set bits to the right of cursor, in that case, scan till end of cidMap
      int clearBitsEndIdx = cidMap.nextSetBit(clearBitsBeginIdx);
      if (LOG.isTraceEnabled()) {
        logTrace("findCidChunk: clearBitsEndIdx:" + clearBitsEndIdx);
      }
      // No set bit after the run means it reaches the window's end; the next check pulls it back
      // to validEndIdx + 1.
      if (clearBitsEndIdx < 0) {
        clearBitsEndIdx = cidMap.size() + 1;
      }

      if (clearBitsEndIdx > validEndIdx) {
        clearBitsEndIdx = validEndIdx + 1; // scanned forwarded, cap it endCid (and include it).
      }

      int numCids = clearBitsEndIdx - clearBitsBeginIdx;
      if (numCids > 0) {
        chunkFound = true;
        entry.startCid = cidBitMap.getStartCid() + clearBitsBeginIdx;
        entry.numCids = numCids;
        entry.generation = cursorTuple.generation;
        // Marking the run as taken keeps a later search in this same bitmap from returning it
        // again.
        cidMap.set(clearBitsBeginIdx, clearBitsEndIdx); // end index is exclusive
      }

      clearBitsBeginIdx = cidMap.nextClearBit(clearBitsEndIdx);
      // nextClearBit returns bitSetLength even if there is no clear bit past that
    }
    if (LOG.isDebugEnabled() && (chunkFound)) {
      logDebug("findCidChunk: " + getPoolName() + ", found entry, " + entry.toString());
    }
    return chunkFound;
  }

  /**
   * Callers hold cidPoolLock, so the pool count and the cursor cannot change during the scan. It
   * tries to bring the pool up to the high watermark by walking windows forward from the cursor,
   * wrapping once to CID_RANGE_BEGIN with the next generation and stopping when it comes back
   * around to where it started.
   */
  private void replenishPool() {

    tedMgr.handleTedEvents(1102);
    if (cidPool.numAvailableCids() > POOL_WATERMARK_LOW) {
      if (LOG.isDebugEnabled()) {
        logDebug("replenishPool: replinish not required. num cids allocatable:" + cidPool
            .numAvailableCids());
      }
      return;
    }

    CidEntry entry = null;
    CidGenTuple searchStartTuple = cursorTuple;
    // For example, with a high watermark of 1000 and 40 ids left in the pool, the scan aims for
    // 960 ids.
    int numRequired = POOL_WATERMARK_HIGH - cidPool.numAvailableCids();
    List<CidEntry> cidEntries = new LinkedList<CidEntry>();
    int numAcquired = 0;
    boolean chunkFound = true;
    boolean scanWrapped = false;

    CidBitMap cidMap = getAssignableIdsBitMap();
    while ((numAcquired < numRequired) && (!scanWrapped)) {
      entry = new CidEntry();
      chunkFound = findCidChunk(cidMap, cursorTuple.cid, entry);

      if (chunkFound) {
        // After a wrap, ids at or past the starting cid were already scanned in the previous
        // generation, so the scan stops there.
        if (searchStartTuple.generation != cursorTuple.generation) {
          if (entry.startCid >= searchStartTuple.cid) {
            if (LOG.isWarnEnabled()) {
              logWarn("replenishPool: Starting from " + searchStartTuple.toString() + ", searched till "
                  + entry.startCid + "." + cursorTuple.generation + ", collecting " + numAcquired
                  + " cids. Could not pick " + numRequired + " cids . poolstats:" + printStats());
            }
            break; // do not move beyond search start + 1 if generation changed
          } else if (entry.getLastCid() >= searchStartTuple.cid) {
            // fall into the interesting case where what I selected was between search start and
            // generation(+1) switch. Provide as many cids as possible
            scanWrapped = true;
            int lastCid = entry.getLastCid();
            entry.numCids = searchStartTuple.cid - entry.startCid;
            if (LOG.isInfoEnabled()) {
              logInfo("replenishPool: Starting from " + searchStartTuple.toString() + ". About to wrap cids, updated lastCid " + lastCid + " to  "
                  + entry.getLastCid() + ", might not have picked " + numRequired + " cids");
            }
          }
        }

        if (entry.numCids == 0) {
          break; // the case we did not unnecessarily allocate new cids when searchstartcid == endcid
        }
        cidEntries.add(entry);
        numAcquired += entry.numCids;
        // The cursor moves past every chunk taken, so the next findCidChunk call and the next
        // replenish both start after it.
        setCursorTuple(entry.getLastCid() + 1, cursorTuple.generation);
        if (LOG.isDebugEnabled()) {
          logDebug("replenishPool: " + getPoolName() + " cid chunk found. cidEntry " + entry
              .toString() + ", progress " + numAcquired + "/" + numRequired);
        }
        if (numAcquired >= numRequired) {
          break;
        }
        // While the cursor is still inside the window, the same bitmap is searched again rather
        // than rebuilt.
        if (cursorTuple.cid < cidMap.getEndCid()) {
          continue;
        }
      } else {
        // no chunk found, but need to advance beyond what we looked for, otherwise we can get stuck
        setCursorTuple(cidMap.getEndCid() + 1, cursorTuple.generation);
      }

      if (LOG.isDebugEnabled()) {
        logDebug(
            "replenishPool: " + getPoolName() + ", cursor:" + cursorTuple.cid + " crossed cid-bitmap range " + cidMap
                .getStartCid() + ":" + cidMap.getEndCid());
      }

      // Reaching this point means the cursor has reached the window's end, so the next window
      // starts at the cursor; past CID_RANGE_END the scan wraps at most once.
      if (cursorTuple.cid <= CID_RANGE_END) {
        cidMap = getAssignableIdsBitMap(); // Take next bitmap for same generation
      } else { // reached end, move to next generation
        if (searchStartTuple.generation == cursorTuple.generation) {
          setCursorTuple(CID_RANGE_BEGIN, cursorTuple.generation + 1);
          cidMap = getAssignableIdsBitMap();
          if (LOG.isInfoEnabled()) {
            logInfo("replenishPool: :" + getPoolName() + " cid-range ends, generation changed " + cursorTuple.toString());
          }
        } else {
          // already changed generation once, we have reached searchStartId, so quit.
          if (LOG.isErrorEnabled()) {
            logError("replenishPool:  Scan started with cid " + searchStartTuple.cid + ", progress "
                + numAcquired + "/" + numRequired + ", poolstats: " + printStats()
                + ". BREAK. Replenish should not change generation twice.");
          }
          break;
        }
      }

    } // end of replenish loop while(numAcquired < numRequired && !scanWrapped)

    // The collected chunks go into the pool in one batch, in scan order.
    if (cidPool.numAvailableCids() <= POOL_WATERMARK_LOW) {
      cidPool.addAll(cidEntries);
      if (LOG.isDebugEnabled()) {
        logDebug("replenishPool: replenish complete poolstats:" + printStats());
      }
    }
    if (LOG.isInfoEnabled()) {
      logInfo("replenishPool: replenish complete ondiskStats:" + onDiskTuple.toString()
          + ", inMemStats:" + cursorTuple.toString());
    }
  }

  /**
   * Returns 22 for a cid outside the range or a generation below the persisted one. The new tuple
   * is persisted first, and only on status 0 is the pool dropped, the cursor moved and the pool
   * refilled, so a failed write leaves the generator unchanged.
   */
  public int initContainerGeneratorCursor(int newCid, int newGen) {
    if ((newCid < CID_RANGE_BEGIN) || (newCid > CID_RANGE_END)) {
      if (LOG.isErrorEnabled()) {
        logError("initContainerGeneratorCursor: invalid cid " + newCid + ", Valid range from " +
            CID_RANGE_BEGIN + " to " + CID_RANGE_END);
      }
      return 22;
    }
    if (newGen < onDiskTuple.generation) {
      if (LOG.isErrorEnabled()) {
        logError("initContainerGeneratorCursor: invalid generation id " + newGen
            + ". Valid value has to be greater than " + onDiskTuple.generation);
      }
      return 22;
    }
    int status = updateConfigAndTables(new CidGenTuple(newCid, newGen));
    if (status == 0) {
      cidPoolLock.lock();
      try {
        cidPool.clear();
        setCursorTuple(newCid, newGen);
        replenishPool();
      } finally {
        cidPoolLock.unlock();
      }
    }

    return status;
  }

  /**
   * The mask rounds correctly only when amortizedUpdate is a power of two. For example, with 1024
   * and newCid 1500, 1500 + 1023 = 2523 and 2523 & ~1023 = 2048; the result is then clamped to
   * CID_RANGE_END.
   */
  private CidGenTuple getAmortizedTuple(int newCid, int newGen) {
    // round up to the next multiple of amortizedUpdate
    newCid += (amortizedUpdate - 1);
    newCid &= ~(amortizedUpdate - 1);
    if (newCid > CID_RANGE_END) {
      newCid = CID_RANGE_END;
    }
    return new CidGenTuple(newCid, newGen);
  }

  /**
   * Returns true when the tuple has a higher generation or a higher cid than the persisted one.
   */
  private boolean isKvStoreUpdateRequired(CidGenTuple tuple) {
    if (tuple.generation > onDiskTuple.generation) {
      return true;
    }
    if (tuple.cid > onDiskTuple.cid) {
      return true;
    }
    return false;
  }

  // compare generation number and amortized container id to decide whether amortized
  // update is required
  private synchronized int amortizedUpdateConfigAndTables(int newCid, int newGen) {
    CidGenTuple tuple = getAmortizedTuple(newCid, newGen);
    if (!isKvStoreUpdateRequired(tuple)) {
      return 0;
    }
    return updateConfigAndTables(tuple);
  }

  /**
   * Status 0 from configTable marks success; only then are the in-memory config copies and
   * onDiskTuple updated, so onDiskTuple always reflects what was stored.
   */
  private int updateConfigAndTables(CidGenTuple tuple) {
    CLDBProto.CLDBConfigParams.CLDBConfigParam param = CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
        .setKeys(mutableConfigKey).setValues(tuple.toString()).build();
    CLDBProto.CLDBConfigParams params = CLDBProto.CLDBConfigParams.newBuilder().addParams(param).build();

    int status = configTable.updateConfig(params);
    if (status == 0) {
      conf.mutableConfigsStrings.put(mutableConfigKey, tuple.toString());
      conf.setProperty(mutableConfigKey, tuple.toString());
      onDiskTuple = tuple;
    } else {
      if (LOG.isErrorEnabled()) {
        logError("updateConfigAndTables: update failed.");
      }
    }
    return status;
  }

  /**
   * Blocks until the pool yields a chunk of at most numCids ids, then persists an amortized tuple
   * when the chunk is in a new generation or fills the whole request.
   */
  private CidEntry generateCIDInternal(int numCids) throws Exception {
    CidEntry entry = null;
    boolean updateKvStore = false;

    cidPoolLock.lock();
    try {
      tedMgr.handleTedEvents(1100);
      tedMgr.handleTedEvents(1101);

      // Each empty attempt wakes the replenisher and waits. An interrupt is logged and rethrown
      // with the interrupt status restored; otherwise this returns only with a non-null entry.
      while ((entry = cidPool.getCids(numCids)) == null) {
        // signal blocking thread to replenish
        needRefill.signal();
        try {
          cidsAvailable.await();
        } catch (InterruptedException e) {
          if (LOG.isErrorEnabled()) {
            logError("Interrupted while waiting for cids to be available");
          }
          Thread.currentThread().interrupt();
          throw e;
        }
      }
      // The replenisher signals only one waiter, so a consumer that got ids passes the wakeup on
      // to the next one blocked on an empty pool.
      cidsAvailable.signal();
    } finally {
      cidPoolLock.unlock();
    }

    // getCids never returns more than numCids, so a chunk that meets the request has exactly
    // numCids ids. A partial chunk in the same generation skips the persist, because the caller
    // asks again and the later chunk triggers it.
    if (entry.generation != onDiskTuple.generation || entry.numCids >= numCids) {
      if (entry.numCids > numCids) {
        if (LOG.isErrorEnabled()) {
          logError("generateCIDInternal: Generated more cids than requested. numRequested:"
              + numCids + ", generated:" + entry.numCids);
        }
      }
      updateKvStore = true;
    }

    if (updateKvStore) {
      amortizedUpdateConfigAndTables(entry.getLastCid(), entry.generation);
    }

    if (LOG.isDebugEnabled()) {
      logDebug("requested:" + numCids + ", generated entry: " + entry.toString() + " poolstats:"
          + printStats());
    }
    logTimedUpdate();
    return entry;
  }

  /**
   * One id always fills the request, so every call checks whether the amortized tuple must be
   * written.
   */
  public CidEntry generateCID() throws Exception {
    return generateCIDInternal(1);
  }

  /**
   * Each pass asks for what remains, so the last chunk always matches the remainder exactly and
   * triggers the persist with the highest id handed out. A count of 0 returns an empty list, and a
   * negative count makes the ArrayList constructor throw.
   */
  public List<CidEntry> allocateIds(int numCids) throws Exception {

    List<CidEntry> cidList = new ArrayList<CidEntry>(numCids);
    CidEntry entry;
    while (numCids > 0) {
      entry = generateCIDInternal(numCids);
      cidList.add(entry);
      numCids -= entry.numCids;
    }
    if (LOG.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder("Returning " + cidList.size() + " cid-chunks entries");
      for (CidEntry ce : cidList) {
        sb.append(", " + ce.toString());
      }
      LOG.debug("generateNumCIDs: {}", sb.toString());
    }
    return cidList;
  }
}
