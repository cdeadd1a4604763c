/*
 * Tracks recently inserted alarm messages by key, newest first, using a HashMap for lookup and a
 * doubly linked list from head for order. Re-adding a key unlinks its node and pushes it to the
 * front with the new message. A read-write lock lets lookups and listings run together while adds
 * and removals are exclusive. Exceptions inside each locked section are logged and swallowed.
 */
package com.galvitor.fs.cldb.alarms;

import com.galvitor.fs.proto.Common;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//
// This class keeps track of recently inserted alarms, most recent first
//
class RecentlyInsertedAlarmTracker {
    private static final Logger LOG = LogManager.getLogger(RecentlyInsertedAlarmTracker.class);

    /**
     * Each key maps to its node in the list; add and remove update the map and the links together
     * so both hold the same nodes.
     */
    HashMap<AlarmKey, AlarmNode> map;
    /**
     * Newest node; older ones follow through next links.
     */
    AlarmNode head;
    int size;
    ReentrantReadWriteLock lock;

    public RecentlyInsertedAlarmTracker() {
        map = new HashMap<AlarmKey, AlarmNode>();
        head = null;
        size = 0;
        lock = new ReentrantReadWriteLock();
    }

    boolean isEmpty() {
        return (getAlarmCount() == 0);
    } 

    int getAlarmCount() {
        int size = 0;

        lock.readLock().lock();
        try {
            size = map.size();
        } catch(Exception e) {
            LOG.info("Exception {} while getting alarm count", e);
        } finally {
            lock.readLock().unlock();
        }

        return size;
    }

    /**
     * Returns null for a null key, an unknown key, or an exception during lookup.
     */
    Common.AlarmMsg getAlarm(AlarmKey key) {
        if (key == null) return null;

        Common.AlarmMsg msg = null;
        lock.readLock().lock();

        try {
            AlarmNode node = map.get(key);
            return (node != null) ? node.getVal() : null;
        } catch(Exception e) {
            LOG.info("Exception {} while getting alarms for key {} ", e, key);
        } finally {
            lock.readLock().unlock();
        }
        return msg;
    }

    //
    // Get up to size alarms, newest first
    //
    Map<AlarmKey, Common.AlarmMsg> getAlarms(int size) {
        // LinkedHashMap keeps insertion order, so callers receive alarms newest first. For
        // example, with nodes C, B, A from head and size 2, the result is C then B; a size of zero
        // or less gives an empty map.
        Map<AlarmKey, Common.AlarmMsg> out = new LinkedHashMap<AlarmKey, Common.AlarmMsg>();
        AlarmNode cur;

        lock.readLock().lock();
        try {
            if (head == null) return out;
            for(cur = head; cur != null && size > 0; cur = cur.getNext(), --size) {
                out.put(cur.getKey(), cur.getVal());
            }
        } catch(Exception e) {
            LOG.info("Exception {} while getting alarms, count {} ", e, size);
            // On failure a partial listing is discarded rather than returned.
            out.clear();
        } finally {
            lock.readLock().unlock();
        }
        return out;
    }

    void addAlarm(AlarmKey key, Common.AlarmMsg val) {
        if (key == null || val == null)
            return;
        lock.writeLock().lock();
        try {
            // Unlinking first turns both insert and update into a push to the front, so an updated
            // alarm becomes the newest.
            AlarmNode node = remove(key);
            if (node == null) {
                node =  new AlarmNode(key, val);
            } else node.setVal(val);
            add(key, node);
        } catch(Exception e) {
            LOG.info("Exception {} while adding alarm for key {}", e, key);
        } finally {
            lock.writeLock().unlock();
        }
    }

    void removeAlarm(AlarmKey key) {
        if (key == null) return;
        lock.writeLock().lock();
        try {
            remove(key);
        } catch(Exception e) {
            LOG.info("Exception {} while removing alarms for key {}", e, key);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Callers must hold the write lock, and the node must be unlinked with null links.
     */
    private void add(AlarmKey key, AlarmNode node) {
        if (head != null) {
            AlarmNode firstNode = head;
            firstNode.setPrev(node);
            node.setNext(firstNode);
        }
        head = node; //push front
        map.put(key, node);
    }

    private AlarmNode remove(AlarmKey key) {
        AlarmNode node = map.get(key);
        if (node == null) return node;

        AlarmNode prevNode = node.getPrev();
        AlarmNode nextNode = node.getNext();

        if (prevNode != null) {
            prevNode.setNext(nextNode);
        }

        if (nextNode != null) {
            nextNode.setPrev(prevNode);
        }

        // The head has no prev link to patch, so the head pointer itself must advance to the next
        // node.
        if (node == head) {
            head = nextNode;
        }

        // Clearing the links lets add reuse this node without carrying stale neighbours.
        node.setPrev(null);
        node.setNext(null);
        map.remove(key);
        return node;
    }

    // Internal class to store <Key, AlarmMsg> pair in a
    // Double Linked Queue 
    private class AlarmNode {
        AlarmKey key;
        Common.AlarmMsg val;
        AlarmNode prev;
        AlarmNode next;

        public AlarmNode(AlarmKey key, Common.AlarmMsg val) {
            this.key = key;
            this.val = val;
            prev = null;
            next = null;
        }

        AlarmNode getPrev() {
            return prev;
        }

        void setPrev(AlarmNode node) {
            prev = node;
        }

        AlarmNode getNext() {
            return next;
        }

        void setNext(AlarmNode node) {
            next = node;
        }

        AlarmKey getKey() { 
            return key;
        }

        Common.AlarmMsg getVal() {
            return val;
        }

        void setVal(Common.AlarmMsg val) {
            this.val = val;
        }
    }
}
