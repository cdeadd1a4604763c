/*
 * Holds the state of event id 1300, whose value is a kv store delay, as set by TED action
 * requests. processTedEvent turns the event on, on-once or off and stores a parsed delay.
 * isEventEnabled and getValue then report that state, and all three synchronize on the single
 * instance.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KvStoreTedManager {
  Logger logger = LogManager.getLogger(KvStoreTedManager.class);

  private static final KvStoreTedManager INSTANCE = new KvStoreTedManager();
  private static final int DEFAULT_KVSTORE_DELAY = 3000;

  /**
   * One slot each, indexed by id minus 1300, so only id 1300 falls in range; events holds 1 for
   * enabled, -1 for enabled once and 0 for disabled.
   */
  private final int[] events = new int[1];
  private final int[] values = new int[1];

  public static KvStoreTedManager getInstance() {
    return INSTANCE;
  }

  public synchronized int processTedEvent(CLDBProto.TedActionRequest req, CLDBProto.TedActionResponse.Builder resp) {
    switch (req.getCmd()) {
      case ENABLE:
        // On a bad value the response already carries status 22 and the event state is left as it
        // was.
        if (readValue(req, resp) != 0) {
          return -1;
        }
        events[getIndex(req.getId())] = 1;
        logger.info("Enabled Event {} with value {}", req.getId(), values[getIndex(req.getId())]);
        break;
      case ENABLEONCE:
        if (readValue(req, resp) != 0) {
          return -1;
        }
        events[getIndex(req.getId())] = -1;
        logger.info("Enabled Once Event {} with value {}", req.getId(), values[getIndex(req.getId())]);
        break;
      case DISABLE:
        events[getIndex(req.getId())] = 0;
        logger.info("Disabled Event {}", req.getId());
        break;
      default:
        break;
    }
    return 0;
  }

  private int readValue(CLDBProto.TedActionRequest req, CLDBProto.TedActionResponse.Builder resp) {
    switch (req.getId()) {
      case 1300:
        // Parse the value for kvstore delay
        int value = DEFAULT_KVSTORE_DELAY;
        if (req.hasValue() && req.getValue() != null) {
          try {
            value = Integer.parseInt(req.getValue());
          } catch (NumberFormatException e) {
            resp.setStatus(22).setErrMsg("Unable to parse value for KvStore delay");
            return -1;
          }
          if (value < 0) {
            resp.setStatus(22).setErrMsg("Invalid negative value specified for KvStore delay");
            return -1;
          }
        }
        values[getIndex(req.getId())] = value;
        break;
      default:
        break;
    }
    return 0;
  }

  public synchronized boolean isEventEnabled(int event) {
    // An enabled-once event answers true a single time and then reads as disabled: after
    // ENABLEONCE the first call returns true and the second false. The stored value is kept after
    // disabling.
    switch (events[getIndex(event)]) {
      case -1:
        events[getIndex(event)] = 0;
        return true;
      case 0:
        return false;
      case 1:
        return true;
      default:
        return false;
    }
  }

  public synchronized int getValue(int event) {
    return values[getIndex(event)];
  }

  private int getIndex(int event) {
    return event - 1300;
  }
}
