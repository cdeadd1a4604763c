package com.galvitor.fs.cldb.timer;

import com.google.protobuf.MessageLite;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.Operation;
import com.galvitor.kvstore.Scanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a persistent one-shot timer backed by a tablestore table. Keys are
 * "<epochMs>:<random>:<type>" and values hold the serialized event data. A daemon thread calls the
 * registered handler when an event's second arrives.
 */
public class TimerEvent {
    KvStore<String> timerEventTable;
    KvStoreClient kvClnt;
    Map<TimerEventType, TimerEventHandler> timerEventHandlerMap;
    TimerEventHandlerThread eventRunnerThread;
    long intervalToCacheInSeconds ;
    String name;
    Security.CredentialsMsg cldbCredentials;
    Object  timerObject = null;
    String TIMEREVENT_KEY_SEPARATOR = ":";

    // Types of events kept in the timer event table.
    public  enum TimerEventType{
        SNAPSHOT_CREATE_EVENT,
        SNAPSHOT_REMOVE_EVENT,
    }




    class TimerEventHandlerThread implements Runnable {
        volatile long timeToSleep;
        Scanner scanner;
        Object timerObject = new Object();
        Fileserver.KvMsg msg;
        Thread thread;

        // Set when a new event is added to the table, so that the thread
        // rescans the table shortly after being woken up.
        volatile boolean dirty;

        /**
         * The first sleep comes from existing rows: the scan stops at the first key whose time is
         * still ahead and sleeps until it. If none is ahead, timeToSleep stays 0 and the thread
         * waits for wakeup().
         */
        TimerEventHandlerThread () {
            thread = new Thread(this, "TimerEventHandlerThread");
            thread.setDaemon(true);
            dirty = false;

            //read the events that are already in the table.
            timeToSleep = 0;

            // Scan the table for the next timerEvent.
            scanner = timerEventTable.getScanner(true);
            while ((msg = scanner.next()) != null) {
                String key =  msg.getKey().getVarKey().toStringUtf8();

                String[] keyParts = key.split(TIMEREVENT_KEY_SEPARATOR);

                // Times are compared in whole seconds; 1500 ms becomes 1 s.
                long nextEventTime = Long.valueOf(keyParts[0])/1000;
                long curTime = System.currentTimeMillis()/1000;
                TimerEventType type = TimerEventType.valueOf(keyParts[2]);
                LOG.debug("Scanning for next event at {}s) of type {} curTime {}s)", nextEventTime, type, curTime);
                if (curTime < nextEventTime) {
                    timeToSleep = (nextEventTime -curTime) * 1000;
                    this.wakeup();
                    break;
                }
            }
            scanner.close();
            thread.start();
        }

        public void wakeup() {
            synchronized(this) {
                // dirty makes the next idle wait last 1 s instead of lasting until notified.
                dirty = true;
                this.notify();
            }
        }

        public void run() {
            while (true)
            {
                synchronized (this) {
                    // Wait until the next known event or until woken up, then
                    // scan the table to find the events that are due.
                    if (timeToSleep == 0) {
                        try {
                            LOG.debug("TimerEventHandlerThread sleeping until next event occors");
                            if (dirty) {
                                dirty = false;
                                wait(1000);
                            }
                            else { wait();}
                        } catch (InterruptedException ex){}
                    } else {
                        try {
                            LOG.debug("TimerEventHandlerThread sleeping for {}(ms)", timeToSleep);
                            // wait() throws IllegalArgumentException on a negative timeout, which
                            // occurs when the target second has already passed.
                            if (timeToSleep < 0) {
                                LOG.debug("timeToSleep is negative, resetting to 1 (ms)");
                                timeToSleep = 1;
                            }
                            if (dirty) {
                                dirty = false;
                                timeToSleep = Math.min(timeToSleep, 1000);
                            }
                            wait(timeToSleep);
                        } catch (InterruptedException ex) {}
                    }

                    // Read the events that are in the table.
                    scanner = timerEventTable.getScanner(false);
                    msg = null;
                    long curTime = System.currentTimeMillis()/1000;
                    ArrayList<String> keysToDelete = new ArrayList<String>();
                    timeToSleep = 0;
                    long eventTime = 0;
                    while ((msg = scanner.next()) != null) {
                        String key =  msg.getKey().getVarKey().toStringUtf8();
                        byte[] value = msg.getValue().toByteArray();
                        String[] keyParts = key.split(TIMEREVENT_KEY_SEPARATOR);
                        // Keys that do not split into exactly three parts are skipped and left in
                        // the table.
                        if (keyParts.length != 3) {
                          LOG.debug("Malformed Key for Event table {} Ignoring event.", key);
                          continue;
                        }
                        eventTime = Long.valueOf(keyParts[0])/1000;
                        TimerEventType type = TimerEventType.valueOf(keyParts[2]);


                        TimerEventHandler handler = timerEventHandlerMap.get(type);
                        // An event runs once its second has arrived. A type with no handler
                        // throws inside the try, is logged, and the row is still deleted.
                        if (eventTime <=  curTime) {
                            try {
                                LOG.debug("Invoking event of type {] at time {}", type, curTime);
                                handler.handle(value);
                            } catch (Exception ex) {
                                LOG.debug("Exception while invoking TimerEventHandler of type {}", type);
                            }
                            keysToDelete.add(key);
                        } else {
                            LOG.debug("Event time  {} does not match current time{}", eventTime, curTime);
                            // leave this event in the table and sleep until it is due
                            curTime = System.currentTimeMillis()/1000;

                            //Now set timeTosleep to difference between these two
                            timeToSleep = (eventTime -curTime) * 1000;
                            break;
                        }
                    }
                    scanner.close();

                    // Delete the processed events from the table.
                    if (keysToDelete.size() > 0) {
                        Operation op = new Operation(kvClnt, cldbCredentials);
                        for(String key:keysToDelete) {
                            LOG.debug("Removing completed event {} from event table", key);
                            op.delete(timerEventTable, key);
                        }
                        op.apply();
                    }

                    // eventTime holds the time of the last key scanned, so the next sleep is
                    // measured to that event. If that time is past, the clamp above turns the
                    // sleep into 1 ms.
                    if (eventTime > 0) {
                        //Now, take what time it is
                        curTime = System.currentTimeMillis()/1000;

                        //Now set timeTosleep to difference between these two
                        timeToSleep = (eventTime -curTime) * 1000;
                        LOG.debug("timeToSleep is {}", timeToSleep);
                    }
                }
            }
        }
    }

    public static final Logger LOG = LogManager.getLogger(TimerEvent.class);

    public TimerEvent() throws IOException {
        timerEventHandlerMap = new HashMap<TimerEventType, TimerEventHandler>();
        CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();

        name = "timerEventTable";
        intervalToCacheInSeconds = 120000L;
        try {
            kvClnt = Table.getInstance().getKVClient();
            cldbCredentials = Table.getInstance().getCldbCredentials();
            timerEventTable = new KvStore<String>(kvClnt, cldbCredentials);
            // Create the table in the tablestore; it may already exist.
            int status = Table.getInstance().createTable(name, null, null, 0660,
                    Common.FSKeyType.VarKey.getNumber());
            // 17 (EEXIST): the table already exists, which is fine.
            if (status != 0 && status != 17) {
                throw new IOException("Could not create " + name + " in tablestore");
            }

            // Open the table.
            status = Table.getInstance().lookupTable(name, timerEventTable);
            if (status != 0 ) {
                throw new IOException("Could not open " + name + " in tablestore");
            }
        } catch(UnsatisfiedLinkError e) {
            e.printStackTrace();
            throw new IOException("Unable to load MapRClient native library");
        } catch (Exception e) {
            throw new IOException("Exception during initializing TimerEvent " + e);
        }
        timerObject = new Object();

        // Event handlers are not registered here; they are added through register().
        eventRunnerThread = new TimerEventHandlerThread();


    }

    /**
     * Register a Event Handler
     *
     * Events with that type in the timerEvent table will automatically
     * get invoked when that event fires.
     * @param type : Type of event.
     * @param handler : Event Handler that is invoked.
     * @return : false if Registration failed. true if Registation succeeds.
     */
    public boolean register(TimerEventType type, TimerEventHandler handler) {

        if (handler == null) {
            LOG.debug("null value for event register. Ignoring..");
            return false;
        } else {

            // A second registration for a type keeps the first handler and still reports success.
            if (timerEventHandlerMap.containsKey(type)) {
                LOG.debug("TimerEventHandler already exists for {}", type);
                return true;
            }

            timerEventHandlerMap.put(type, handler);
            LOG.info("Registered TimerEventHandler for type {}", type);
        }
        return true;
    }

    /**
     *
     * @param type : Type of event.
     * @param absoluteTimeInFuture : Epoch time when this event fires. Precision is msec.
     * @param data : Event data.
     * @return :Returns a unique key that identifies the event
     * returns null if addEvent fails.
     */
    public String addEvent(TimerEventType type, long absoluteTimeInFuture, MessageLite data) {
        // Events are refused for unregistered types.
        if (!timerEventHandlerMap.containsKey(type)) {
            LOG.debug("TimerEventHandler not registered for type {} Ignoring addEvent request", type);
            return null;
        }
        String eventId = null;
        boolean keyFound = false;

        int rand;
        while(!keyFound) {
            // A new random part is drawn until the key is unused. The loop ends after the first
            // insert attempt, so a failed insert returns null without retrying.
            rand = new Random().nextInt(Integer.MAX_VALUE);
                 eventId = String.valueOf(absoluteTimeInFuture)+ TIMEREVENT_KEY_SEPARATOR +
                         String.valueOf(rand) +TIMEREVENT_KEY_SEPARATOR +type;
            if(!timerEventTable.exists(eventId)) {
                keyFound = true;
                Operation op = new Operation(kvClnt, cldbCredentials);
                op.insert(timerEventTable, eventId, data);
                int status = op.apply();
                if (status != 0) {
                    LOG.debug("Could not insert event into EventTable status {}", status);
                    return null;
                }
                LOG.info("TimerEvent : Inserted event at time {} with event ID {}", absoluteTimeInFuture, eventId);
                // This wakes the handler thread so it rescans and picks up the new event's time.
                eventRunnerThread.wakeup();
            }
        }

        return eventId;
    }

    /**
     * Cancels an event that is currently scheduled in the timerEvent table.
     *
     * @param eventId : Key of the event returned by addEvent.
     * @return : false if cancellation failed.  true if the event is cancelled.
     */
    public boolean cancelEvent(String eventId) {
        // Returns false both for an unknown id and for a failed delete.
        if (!timerEventTable.exists(eventId)) {
            LOG.debug("EventID {} not found in eventTable  Ignoring event", eventId);
            return false;
        }

        Operation op = new Operation(kvClnt, cldbCredentials);
        op.delete(timerEventTable, eventId);
        int status = op.apply();
        if (status != 0 ) {
            LOG.debug("Error deleting event from EventTable : status : {}", status);
            return false;
        }

        return true;
    }

}
