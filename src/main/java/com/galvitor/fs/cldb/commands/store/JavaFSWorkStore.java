/*
 * Queues outgoing work for a file server or a storage pool, one queue per container, and hands
 * that work out in heartbeat responses. Each container id maps to a WorkUnits queue of converted
 * command objects. A command that expects a reply stays at the head of its queue and blocks that
 * queue until a clear call removes it. With the storage-pool constructor, blocked queues move from
 * containers to containersWithPendingReply, so heartbeat assembly walks only queues that can send.
 * Container id 0 holds the volume-property work that getMultipleFileServerWorkUnits drains. Each
 * public method works under fsWorkLock, but the two heartbeat methods only try the lock briefly
 * and return the size unchanged when it is busy.
 */
package com.galvitor.fs.cldb.commands.store;

import com.galvitor.fs.cldb.MemoryConstants;
import com.galvitor.fs.cldb.commands.convertor.FileServerCmdConvertor;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand.FileServerWork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JavaFSWorkStore implements CommandStore {

    /**
     * Per-container FIFO of command objects. getCommand removes commands that need no reply. For a
     * command that does need one, it sets waitingReply and leaves the command at index 0, so while
     * waitingReply is true the head is the unanswered command and peek and get return null.
     */
    class WorkUnits {

        /**
         * Holds objects made by the convertor (getObject or getVolumePropsObject); every read goes
         * back through the convertor to inspect them.
         */
        List<Object> workUnits;

        /**
         * True only while index 0 is a command already handed out and awaiting its reply; the
         * outer maps use it to decide which map holds this queue.
         */
        private boolean waitingReply;

        int containerId;

        WorkUnits(int containerId) {
            this.containerId = containerId;
            waitingReply = false;
            workUnits = new ArrayList<Object>();
        }

        int getContainerId() {
            return containerId;
        }

        boolean isWaitingReply() {
            return waitingReply;
        }

        List<Object> getWorkUnits() {
            return workUnits;
        }

        /**
         * Returns the next sendable command without removing it, or null when the queue is empty
         * or blocked. getFileServerSPWorkUnits peeks first so it can check the size before
         * committing with getCommand.
         */
        Object peekCommand() {
            if(waitingReply) {
                if(LOG.isDebugEnabled()) {
                    LOG.debug("FsWorkAllocator fileServer : " + fileServerId +
                        " on SpId " + spId + " container : " + containerId + " has pending work unit " + convertor.getWork(workUnits.get(0)) + " Unable to assign work unit");
                }
                return null;
            }
            if(workUnits.size() == 0)
                return null;

            return workUnits.get(0);
        }

        /**
         * A command that needs no reply is removed at once. One that needs a reply is kept and
         * marks the queue waiting, so the next call returns null until clearCommand or
         * clearMatchingWorkUnit clears it.
         */
        Object getCommand() {
            if(waitingReply) {
                if(LOG.isDebugEnabled()) {
                    LOG.debug("FsWorkAllocator fileServer : " + fileServerId +
                        " on SpId " + spId + " container : " + containerId + " has pending work unit " + convertor.getWork(workUnits.get(0)) + " Unable to assign work unit");
                }
                return null;
            }
            if(workUnits.size() == 0)
                return null;
            Object cmd = workUnits.get(0);
            if(convertor.cmdExpectingReply(cmd)) {
                waitingReply = true;
                return workUnits.get(0);
            }
            workUnits.remove(0);
            return cmd;
        }

        int size() {
            return workUnits.size();
        }

        boolean addCommand(Object obj) {
            return workUnits.add(obj);
        }

        /**
         * Drops every reply-expecting command except the one already handed out. That head is put
         * back first, the no-reply commands keep their relative order, and waitingReply is
         * unchanged. Example: [R1 sent, A, R2, B] becomes [R1, A, B].
         */
        void removeReplicaChainCommands() {
            List<Object> otherCmds = new ArrayList<Object>();

            Object pendingCmd = getPendingCommand();

            //Put all other commands in an other list
            while(workUnits.size() > 0) {
                Object cmd = workUnits.remove(0);
                if(!convertor.cmdExpectingReply(cmd))
                    otherCmds.add(cmd);
            }
            //Put back the pending reply command in main list first
            if(pendingCmd != null)
                workUnits.add(pendingCmd);
            //Merge the other list back into the main one.
            while(otherCmds.size() > 0) {
                workUnits.add(otherCmds.remove(0));
            }
        }

        /**
         * Converts each queued resync command to protocol form in queue order, including a sent
         * head; returns an empty list when there are none.
         */
        List<CLDBProto.FileServerCommand> getAllResyncWorkUnits() {
            List<CLDBProto.FileServerCommand> resyncCmds = new ArrayList<>();
            int len = workUnits.size();
            Object cmd;
            for (int i = 0; i < len; i++) {
                cmd = workUnits.get(i);
                if(convertor.isResyncCmd(cmd))
                    resyncCmds.add(convertor.toCommand(cmd));

            }
            return resyncCmds;
        }

        /**
         * Drops the sent head and unblocks the queue; when nothing is pending it does nothing, so
         * an unsent head is never dropped here.
         */
        void clearCommand() {
            if(waitingReply) {
                workUnits.remove(0);
                waitingReply = false;
            }
        }

        /**
         * Removes only the first queued command that expects a reply, carries chainSeqNumber and
         * has the same work type as toMatch. A match at index 0 also clears waitingReply, because
         * only that slot can hold the sent command; a match further down leaves the flag as it is.
         */
        void clearMatchingWorkUnit(long chainSeqNumber, CLDBProto.FileServerCommand toMatch) {
            int i = 0;
            int size = workUnits.size();
            while (i < size) {
                CLDBProto.FileServerCommand cmd = convertor.toCommand(workUnits.get(i));
                if(cmdMatches(cmd, chainSeqNumber, toMatch)) {
                    workUnits.remove(i);
                    if (i == 0) {
                        waitingReply = false;
                    }
                    return;
                }
                i++;
            }
        }

        /**
         * Trims reply-expecting commands from the tail and stops at the first command that needs
         * no reply. If every entry was trimmed, the sent head, if any, is put back as the only
         * entry. Examples: [R1 sent, A, R2, R3] becomes [R1, A]; [R1 sent, R2] becomes [R1]; [R1,
         * R2] with nothing sent becomes empty.
         */
        void clearAllCommands() {
            Object tmp;
            Object cmd = getPendingCommand();
            int size = workUnits.size();
            while(size > 0) {
                size--;
                tmp = workUnits.get(size);
                // Returning here skips the re-add below, which is correct because a sent head is a
                // reply-expecting command at index 0 and has not been reached yet.
                if(!convertor.cmdExpectingReply(tmp))
                    return;
                workUnits.remove(size);
            }
            if(cmd != null)
                workUnits.add(cmd);
        }

        Object getPendingCommand() {
            if(waitingReply && workUnits.size() != 0)
                return workUnits.get(0);
            return null;
        }

        /**
         * Returns the work type of the first queued command, sent or not, whose type is one of the
         * four listed in cmdExpectingReply below, or null if none. It judges by work type alone,
         * not by the convertor's object test.
         */
        CLDBProto.FileServerCommand.FileServerWork getNextWork() {
            Object cmd;
            CLDBProto.FileServerCommand.FileServerWork work;

            for(int index = 0; index < workUnits.size(); index++) {
                cmd = workUnits.get(index);
                work = convertor.getWork(cmd);
                if(cmdExpectingReply(work)) {
                    return work;
                }
            }
            return null;
        }

        /**
         * The same four types that isValidCmdExpectingReply refuses for container 0.
         */
        private boolean cmdExpectingReply(CLDBProto.FileServerCommand.FileServerWork work) {
            switch(work) {
            case CONTAINER_INVALID:
            case SERVER_RECONNECT:
            case SERVER_MASTER_FOR_CONTAINER:
            case SERVER_RESYNC:
                return true;
            default:
                return false;
            }
        }

        /**
         * True if any queued command is a resync, whether or not a reply is pending.
         */
        boolean hasPendingResyncCommand() {
            for (int index = 0; index < workUnits.size(); index++) {
                if(convertor.isResyncCmd(workUnits.get(index)))
                    return true;
            }
            return false;
        }

        /**
         * All four checks must pass; a command without a chain sequence number never matches,
         * whatever chainSeqNumber is passed.
         */
        private boolean cmdMatches(CLDBProto.FileServerCommand cmd, long chainSeqNumber, CLDBProto.FileServerCommand toMatch) {
            if(!convertor.cmdExpectingReply(cmd))
                return false;

            if(!cmd.hasChainSeqNumber())
                return false;

            if(cmd.getChainSeqNumber() != chainSeqNumber)
                return false;

            if(cmd.getWork() != toMatch.getWork())
                return false;

            return true;
        }
    }

    final Logger LOG = LogManager.getLogger(JavaFSWorkStore.class);

    /**
     * Read in getFileServerSPWorkUnits to decide whether work number 10 is batched per storage
     * pool.
     */
    CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();

    /**
     * Container id used for volume-property work and refused reply-expecting work in
     * addFileServerCommand.
     */
    private final int VOLUME_INDEX_ID = 0;

    /**
     * Queues that can send. It is a TreeMap, so heartbeats visit containers in ascending id.
     */
    private Map<Integer, WorkUnits> containers;

    /**
     * Queues whose head awaits a reply; null when the store is built from a file server id.
     */
    private Map<Integer, WorkUnits> containersWithPendingReply;

    /**
     * Used only in log messages; the storage-pool constructor leaves it 0.
     */
    private long fileServerId;

    /**
     * Used only in log messages; null for the file-server constructor.
     */
    private String spId;

    /**
     * Guards both maps and every WorkUnits inside them; WorkUnits does no locking of its own.
     */
    private Lock fsWorkLock;

    private static final FileServerCmdConvertor convertor = FileServerCmdConvertor.getInstance();

    /**
     * File-server mode, which has no pending-reply map.
     */
    public JavaFSWorkStore(long fsId) {
        containers = new TreeMap<>();
        containersWithPendingReply = null;
        fileServerId = fsId;
        spId = null;
        fsWorkLock = new ReentrantLock();
    }

    /**
     * Storage-pool mode: blocked queues get their own map, and fileServerId stays 0.
     */
    public JavaFSWorkStore(String spId) {
        containers = new TreeMap<>();
        containersWithPendingReply = new TreeMap<>();
        this.spId = spId;
        fsWorkLock = new ReentrantLock();
    }

    /**
     * Copies the blocked container ids under the lock, then builds the array after releasing it.
     * In file-server mode it returns null rather than an empty array, and the order follows the
     * HashSet, not container id.
     */
    public int[] getCidsWithPendingWork() {
        Set<Integer> integerSet = null;
        fsWorkLock.lock();
        try {
            if (containersWithPendingReply != null) {
                integerSet = new HashSet(containersWithPendingReply.keySet());
            }
        } finally {
            fsWorkLock.unlock();
        }
        int[] cidsWithPendingWork = null;
        if (integerSet != null) {
            int idx = 0;
            cidsWithPendingWork = new int[integerSet.size()];
            for (Integer i : integerSet) {
                cidsWithPendingWork[idx++] = i.intValue();
            }
        }
        return cidsWithPendingWork;
    }

    /**
     * Discards the whole volume-property queue (id 0) from both maps, including any sent head.
     */
    public void clearFileServerCommands() {
        LOG.error("Clearing pending commands on gateway");
        fsWorkLock.lock();
        try {
            WorkUnits fscl;
            fscl = getCommandList(VOLUME_INDEX_ID);
            if(fscl == null)
                return;

            fscl.clearCommand();
            removeFileServerCommand(VOLUME_INDEX_ID);
        } finally {
            fsWorkLock.unlock();
        }
    }

    /**
     * Returns false for reply-expecting work on container 0. Otherwise it appends to the
     * container's queue, creating the queue in containers if it is absent. An existing queue is
     * found in whichever map holds it, so work added to a blocked queue waits behind the sent
     * head.
     */
    public boolean addFileServerCommand(CLDBProto.FileServerCommand cmd) {

        if(isValidCmdExpectingReply(cmd) == false) {
            if(LOG.isWarnEnabled()) {
                LOG.warn("JavaFSWorkStore : Invalid command " + cmd.getWork() +
                    " to FileServerID " + fileServerId + " on SpId " + spId + " for container " + cmd.getContainerId());
            }
            return false;
        }

        if(LOG.isDebugEnabled()) {
            LOG.debug("JavaFSWorkStore: Adding command " + cmd.getWork()
                + " to FileServerID "
                + fileServerId + " on SpId "
                + spId + " for container " + cmd.getContainerId());
        }

        Object obj = convertor.getObject(cmd);
        fsWorkLock.lock();
        try {
            WorkUnits fscl;
            fscl = getCommandList(cmd.getContainerId());
            if(fscl == null) {
                fscl = new WorkUnits(cmd.getContainerId());
                containers.put(cmd.getContainerId(), fscl);
            }
            fscl.addCommand(obj);
        } finally {
            fsWorkLock.unlock();
        }
        return true;
    }

    /**
     * Queues serialized volume properties on container 0, the only queue that
     * getMultipleFileServerWorkUnits drains.
     */
    public void addVolumePropertiesWork(byte[] props) {
        if(LOG.isDebugEnabled()) {
            LOG.debug("JavaFSWorkStore: Adding volume properties to fileserver " +
                fileServerId);
        }
        Object obj = convertor.getVolumePropsObject(props);
        fsWorkLock.lock();
        try {
            WorkUnits fscl;
            fscl = getCommandList(VOLUME_INDEX_ID);
            if(fscl == null) {
                fscl = new WorkUnits(VOLUME_INDEX_ID);
                containers.put(VOLUME_INDEX_ID, fscl);
            }
            fscl.addCommand(obj);
        } finally {
            fsWorkLock.unlock();
        }
        return;
    }

    /**
     * Drops all queued volume-property work, sent or not.
     */
    public void resetVolumePropertiesWork() {
        if(LOG.isDebugEnabled()) {
            LOG.debug("resetVolumePropertiesWork: Resetting volume properties for " +
                "fileserver " + fileServerId);
        }

        fsWorkLock.lock();
        try {
            removeFileServerCommand(VOLUME_INDEX_ID);
        } finally {
            fsWorkLock.unlock();
        }
        return;
    }

    /**
     * Checks the blocked map first, then the ready map; moveToCorrectMap keeps each queue in just
     * one of them.
     */
    private WorkUnits getCommandList(int containerId) {
        WorkUnits fscl = null;
        if(containersWithPendingReply != null) {
            fscl = containersWithPendingReply.get(Integer.valueOf(containerId));
        }
        if(fscl != null)
            return fscl;
        return containers.get(Integer.valueOf(containerId));
    }

    /**
     * Removes the queue from both maps, so callers need not know which map holds it.
     */
    private void removeFileServerCommand(int containerId) {
        containers.remove(Integer.valueOf(containerId));
        if(containersWithPendingReply != null)
            containersWithPendingReply.remove(Integer.valueOf(containerId));
        return;
    }

    /**
     * Puts the queue in the map that matches its waitingReply flag and removes it from the other.
     * It relies on the pending-reply map, which only the storage-pool constructor creates.
     */
    private void moveToCorrectMap(WorkUnits fscl) {
        if (fscl.waitingReply) {
            containers.remove(Integer.valueOf(fscl.containerId));
            containersWithPendingReply.put(Integer.valueOf(fscl.containerId), fscl);
        } else {
            containersWithPendingReply.remove(Integer.valueOf(fscl.containerId));
            containers.put(Integer.valueOf(fscl.containerId), fscl);
        }
    }

    /**
     * Drains the container 0 queue from the ready map into hbResp, up to numWorkUnits commands,
     * and returns the running response size. The limits are checked after each append, so one
     * command is tried even when numWorkUnits is 0 and the total can end above the maximum.
     * Example: with a limit of 1000, a start of 900 and a 300-byte command, the command is
     * appended and 1200 is returned.
     */
    public int getMultipleFileServerWorkUnits(int numWorkUnits, int totalRespSize, CLDBProto.FileServerHeartbeatResponse.Builder hbResp) {

        WorkUnits fscl;
        Object obj;
        int totalSize = totalRespSize;
        boolean messageFull = (totalSize >= MemoryConstants.MaxHeartBeatResponseSize);

        if(messageFull == true)
            return totalSize;

        boolean gotLock = false;

        try {
            // Waits at most 50 microseconds. An interrupt restores the thread's flag and counts as
            // not getting the lock.
            gotLock = fsWorkLock.tryLock(50, TimeUnit.MICROSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // When the lock is busy, nothing is sent this heartbeat and the size is reported
        // unchanged.
        if(gotLock == false) {
            return totalSize;
        }

        try {
            fscl = containers.get(VOLUME_INDEX_ID);

            if(fscl == null)
                return totalSize;

            int i = 0;
            do {
                // Null means the queue is empty or its head awaits a reply; a reply-expecting
                // command goes out once and then blocks the rest of the queue.
                obj = fscl.getCommand();
                if(obj == null)
                    break;
                convertor.addCommand(hbResp, obj);
                int cmdSize = convertor.getSerializedSize(obj);
                totalSize += cmdSize;
                i++;
            } while((totalSize < MemoryConstants.MaxHeartBeatResponseSize) && (i < numWorkUnits));
        } finally {
            fsWorkLock.unlock();
        }
        return totalSize;
    }

    /**
     * Takes at most one command from each ready queue, in ascending container id, while the
     * estimated response size stays under MaxHeartBeatResponseSize, and returns the new size.
     * Blocked queues are not visited.
     */
    public int getFileServerSPWorkUnits(String sp, int totalRespSize, CLDBProto.FileServerHeartbeatResponse.Builder hbResp) {

        int totalSize = totalRespSize;
        boolean messageFull = (totalSize >= MemoryConstants.MaxHeartBeatResponseSize);

        if(messageFull == true)
            return totalSize;

        boolean gotLock = false;

        try {
            // Waits up to 200 microseconds; if the lock is not obtained, hbResp is left untouched.
            gotLock = fsWorkLock.tryLock(200, TimeUnit.MICROSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        if(gotLock == false) {
            return totalSize;
        }

        try {
            CLDBProto.FSMasterForContainerOnStoragePool.Builder mastersp = null;
            // Removals and moves are collected and applied after the loop, because changing the
            // TreeMap while iterating its values view would fail the iterator.
            List<Integer> toRemove = new ArrayList<Integer>();
            List<WorkUnits> moveOutList = new ArrayList<WorkUnits>();
            CLDBProto.FileServerCommand.Builder bmcmd;

            for (WorkUnits fscl : containers.values()) {
                Object obj = fscl.peekCommand();
                if(obj == null)
                    continue;

                FileServerWork work = convertor.getWork(obj);
                int cmdSize = convertor.getExpectedCmdSize(obj);
                // The expected size is checked with a strict limit before the command leaves the
                // queue. Example: with a limit of 1000 and a total of 800, a 150-byte command is
                // taken (950). A following 60-byte command would make 1010, so the loop stops and
                // that queue and all later queues keep their work.
                if((totalSize + cmdSize) < MemoryConstants.MaxHeartBeatResponseSize) {
                    totalSize += cmdSize;
                } else {
                    messageFull = true;
                    break;
                }
                // Commits the peeked command: it is removed if no reply is expected, otherwise
                // left at the head with waitingReply set.
                fscl.getCommand();
                switch(work.getNumber()) {
                // When conf.fastACRFeatureEnabled() is true, work number 10 commands are collected
                // into one per-pool builder instead of being added one by one. This branch never
                // schedules the queue for removal, so an emptied queue stays in the map.
                case 10:
                    if(conf.fastACRFeatureEnabled()) {
                        if(mastersp == null) {
                            mastersp = CLDBProto.FSMasterForContainerOnStoragePool.newBuilder();
                            mastersp.setSpId(sp);
                        }
                        convertor.addMasterCommand(mastersp, obj);
                    } else {
                        convertor.addCommand(hbResp, obj);
                    }
                    break;
                default:
                    // The queue can be empty here only if the command needed no reply, so the
                    // queue is dropped. A reply-expecting command keeps the queue non-empty, and
                    // the queue is moved below instead.
                    if(fscl.size() == 0)
                        toRemove.add(fscl.getContainerId());

                    convertor.addCommand(hbResp, obj);
                    break;
                }
                if(fscl.isWaitingReply()){
                    moveOutList.add(fscl);
                }
            }
            // The collected commands go out as one BULK_SERVER_MASTER_FOR_CONTAINER command tagged
            // with sp; their size was counted command by command above.
            if(mastersp != null) {
                bmcmd = CLDBProto.FileServerCommand.newBuilder().setWork(FileServerWork.BULK_SERVER_MASTER_FOR_CONTAINER).setMasterForContainersOnSp(mastersp.build());
                convertor.addMasterCommand(hbResp, bmcmd.build());
            }
            for (Integer id : toRemove) {
                removeFileServerCommand(id);
            }
            // Blocked queues move to the pending map, so later heartbeats skip them until a clear
            // call moves them back.
            for (WorkUnits fscl : moveOutList) {
                containers.remove(Integer.valueOf(fscl.containerId));
                containersWithPendingReply.put(Integer.valueOf(fscl.containerId), fscl);
            }
        } finally {
            fsWorkLock.unlock();
        }
        return totalSize;
    }

    /**
     * Pages through the queues for a dump. With lastContainer 0 it starts at the first queue,
     * otherwise at the queue after the one with that id. In storage-pool mode only blocked queues
     * are listed. numContainers counts commands, not queues, and is checked after a whole queue is
     * added, so a limit of 5 with queues of 3 and 4 commands returns 7.
     */
    public List<CLDBProto.FileServerPendingWork> getFileServerWorkUnitsForDump(int lastContainer, int numContainers, String spId) {
        List<CLDBProto.FileServerPendingWork> cmds = new ArrayList<CLDBProto.FileServerPendingWork>();
        int numSelected = 0;

        fsWorkLock.lock();
        try {
            boolean canStart = (lastContainer == 0 ? true : false);
            Iterator<WorkUnits> fsclIter = null;
            if(containersWithPendingReply == null)
                fsclIter = containers.values().iterator();
            else
                fsclIter = containersWithPendingReply.values().iterator();

            while(fsclIter.hasNext()) {
                CLDBProto.FileServerPendingWork cmd;
                WorkUnits fscl = fsclIter.next();
                if(canStart == false) {
                    // If no queue has id lastContainer, canStart never becomes true and the result
                    // is empty.
                    if(fscl.containerId == lastContainer) {
                        canStart = true;
                    }
                    continue;

                }
                if(fscl.workUnits.size() > 0) {

                    for(int i = 0; i < fscl.workUnits.size(); i++) {
                        boolean pendingReply = false;
                        // Only index 0 can hold the sent command, so only it can be flagged as
                        // expecting a reply.
                        if(i == 0)
                            pendingReply = fscl.waitingReply;
                        CLDBProto.FileServerCommand tmp = convertor.toCommand(fscl.workUnits.get(i));
                        // Uses the spId argument, which hides the field of the same name.
                        cmd = CLDBProto.FileServerPendingWork.newBuilder().setCmd(tmp).setExpectingReply(pendingReply).setSpId(spId).build();
                        cmds.add(cmd);
                    }
                }
                numSelected += fscl.workUnits.size();
                if(numSelected >= numContainers) {
                    break;
                }

            }
        } finally {
            fsWorkLock.unlock();
        }

        return cmds;
    }

    /**
     * Drops unsent reply-expecting commands for the container and removes the queue once it is
     * empty; the queue changes map only if waitingReply changed.
     */
    public void removeReplicaChainCommands(int containerId) {
        fsWorkLock.lock();
        try {
            WorkUnits fscl;
            fscl = getCommandList(containerId);
            if(fscl == null)
                return;
            boolean prevWaitingReply = fscl.waitingReply;

            fscl.removeReplicaChainCommands();
            if(fscl.size() == 0) {
                removeFileServerCommand(containerId);
            } else if(prevWaitingReply != fscl.isWaitingReply()) {
                moveToCorrectMap(fscl);
            }
        } finally {
            fsWorkLock.unlock();
        }
    }

    /**
     * Acknowledges the sent head: drops it, then either removes the now-empty queue or returns it
     * to the ready map. Does nothing when nothing was sent.
     */
    public void clearFileServerContainerWorkUnit(int containerId) {
        fsWorkLock.lock();
        try {
            WorkUnits fscl;
            fscl = getCommandList(containerId);
            if(fscl == null)
                return;

            if(fscl.waitingReply == false)
                return;

            fscl.clearCommand();
            if(fscl.size() == 0) {
                removeFileServerCommand(fscl.containerId);
            } else {
                // waitingReply is now false, so this moves the queue back to containers.
                moveToCorrectMap(fscl);
            }
        } finally {
            fsWorkLock.unlock();
        }
    }

    /**
     * Removes one reply-expecting command matched by chain sequence number and work type; the
     * queue is unblocked only when the match was the head.
     */
    public void clearMatchingFileServerContainerWorkUnit(int containerId, long chainSeqNumber, CLDBProto.FileServerCommand toMatch) {
        fsWorkLock.lock();
        try {
            WorkUnits fscl;
            fscl = getCommandList(containerId);
            if(fscl == null)
                return;

            boolean prevWaitingReply = fscl.isWaitingReply();

            fscl.clearMatchingWorkUnit(chainSeqNumber, toMatch);
            if(fscl.size() == 0) {
                removeFileServerCommand(fscl.getContainerId());
            } else if (prevWaitingReply != fscl.isWaitingReply()) {
                moveToCorrectMap(fscl);
            }

        } finally {
            fsWorkLock.unlock();
        }
    }

    /**
     * Discards the container's whole queue, including a sent head.
     */
    public void resetFileServerContainerWorkUnits(int containerId) {

        fsWorkLock.lock();
        try {
            removeFileServerCommand(containerId);
        } finally {
            fsWorkLock.unlock();
        }
        return;
    }

    /**
     * Trims trailing reply-expecting commands as clearAllCommands does, then removes the queue if
     * it is empty.
     */
    public void clearAllFileServerWork(int containerId) {
        fsWorkLock.lock();
        try {
            WorkUnits fscl;
            fscl = getCommandList(containerId);
            if(fscl == null)
                return;
            boolean prevWaitingReply = fscl.isWaitingReply();
            fscl.clearAllCommands();
            if(fscl.size() == 0) {
                removeFileServerCommand(fscl.getContainerId());
            } else if (prevWaitingReply != fscl.isWaitingReply()) {
                moveToCorrectMap(fscl);
            }
        } finally {
            fsWorkLock.unlock();
        }
    }

    /**
     * Returns the sent head in protocol form, or null when there is no queue or nothing awaits a
     * reply.
     */
    public CLDBProto.FileServerCommand getFileServerContainerWorkUnit(int containerId) {
        fsWorkLock.lock();
        try {
            WorkUnits fscl;
            fscl = getCommandList(containerId);
            if(fscl == null)
                return null;
            if(fscl.waitingReply == false)
                return null;

            return (convertor.toCommand(fscl.getPendingCommand()));
        } finally {
            fsWorkLock.unlock();
        }
    }

    /**
     * Returns the first reply-expecting work type in the queue, sent or not, or null when there is
     * no queue or no such command.
     */
    public FileServerWork getNextFileServerContainerWork(int containerId) {
        fsWorkLock.lock();
        try {
            WorkUnits fscl;
            fscl = getCommandList(containerId);
            if(fscl == null)
                return null;

            return fscl.getNextWork();

        } finally {
            fsWorkLock.unlock();
        }
    }

    /**
     * Returns null rather than an empty list when the queue is absent or not waiting; a waiting
     * queue can still yield an empty list.
     */
    public List<CLDBProto.FileServerCommand> getAllResyncWorkUnits(int containerId) {
        fsWorkLock.lock();
        try {
            WorkUnits fscl;
            fscl = getCommandList(containerId);
            if(fscl == null)
                return null;
            if(fscl.isWaitingReply() == false)
                return null;

            return fscl.getAllResyncWorkUnits();

        } finally {
            fsWorkLock.unlock();
        }
    }

    /**
     * Looks at the whole queue, whether or not a reply is pending.
     */
    public boolean hasPendingResyncCmd(int containerId) {
        fsWorkLock.lock();
        try {
            WorkUnits fscl = getCommandList(containerId);
            if(fscl == null)
                return false;
            return fscl.hasPendingResyncCommand();
        } finally {
            fsWorkLock.unlock();
        }
    }

    /**
     * Rejects these four work types for container 0 only; any other container accepts every type.
     */
    private boolean isValidCmdExpectingReply(CLDBProto.FileServerCommand cmd) {
        if(cmd.getContainerId() == VOLUME_INDEX_ID) {
            switch(cmd.getWork()) {
            case CONTAINER_INVALID:
            case SERVER_RECONNECT:
            case SERVER_MASTER_FOR_CONTAINER:
            case SERVER_RESYNC:
                return false;
            default:
                return true;
            }
        }
        return true;
    }
}
