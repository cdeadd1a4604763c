/*
 * Maps a host to a topology string by running an external script, first with the host's IP and
 * then with its host name, and caches the trimmed output in an LRU map of up to 10000 entries.
 * Misses are cached as empty strings so the script is not rerun for them. checkIfModified clears
 * the whole cache when the script's modification time moves forward. A null script leaves the
 * cache unset, and resolve then returns null before touching it.
 */
package com.galvitor.fs.cldb.util;

import com.galvitor.fs.cldb.util.LRUCache;
import com.galvitor.fs.cldb.util.Util;
import org.apache.hadoop.util.Shell;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ScriptBasedMapping implements TopologyResolver {
    
    String script = null;
    public static final Logger LOG = LogManager.getLogger(ScriptBasedMapping.class);
    LRUCache<String, String> cachedMaps = null;
    long timestamp = 0;
    long lastErrLogMsg = 0;
    public ScriptBasedMapping(String script) {
        if (script != null) {
            this.script = script;
            cachedMaps = new LRUCache<String, String>(10000);
            checkIfModified();
        }
    }

    /**
     * Returns the command's standard output, or null on IOException. A failure is logged only when
     * Util.elapsedTimeGreaterThan returns nonzero, and that value becomes the new lastErrLogMsg.
     */
    private String executeShellCommand(List<String> cmdList) {
        LOG.debug("Executing shell command : {}", cmdList);
        Shell.ShellCommandExecutor executor = new Shell.ShellCommandExecutor(cmdList
                                                                          .toArray(new String[cmdList
                                                                                                .size()]));
        try {
            executor.execute();
        } catch (IOException e) {
            long elapsed = Util.elapsedTimeGreaterThan(lastErrLogMsg, Util.MIN);
            if (elapsed != 0) {
                lastErrLogMsg = elapsed;
                LOG.error("Error during executing script {}",
                            script);
                e.printStackTrace();
            }
            return null;
        }
        return executor.getOutput();
    }
    
    private String lookupCache(String hostIp, String hostName) {
        // A cached "" is a remembered miss. It comes back as "" rather than null and stops the
        // script from running again, unless an IP miss comes with a host name not yet looked up.
        String cachestr = cachedMaps.get(hostIp);
        if (cachestr != null && (hostName == null || !cachestr.equals(""))) {
            return cachestr;
        } else if (hostName != null) {
            cachestr = cachedMaps.get(hostName);
            if (cachestr != null) {
                return cachestr;
            }
        }
        return null;
    }
    
    private void insertCache(String ipOrHost, String rack) {
        cachedMaps.put(ipOrHost, rack);
    }
    
    private void invalCache() {
        if (cachedMaps != null) {
            cachedMaps.clear();
        }
    }
    
    /**
     * Cached entries are answered without running the script, with "" turned into null. An IP miss
     * is cached under the IP only when there is no host name to try. Otherwise the host-name
     * result, empty or not, is cached under the host name, and the next call with the same pair is
     * answered from that entry.
     */
    @Override
    public String resolve(String hostIp, String hostName) {
        if (script == null || script.equals("")) {
            return null;
        }
        String rack = null;
        String cachestr = lookupCache(hostIp, hostName);
        if (cachestr != null) {
            return cachestr.equals("") ? null : cachestr;
        }
        List<String> cmdList = new ArrayList<String>();
        cmdList.add(script);
        cmdList.add(hostIp);
        
        rack = executeShellCommand(cmdList);
        if (rack != null) {
            rack = rack.trim();
            if (!rack.equals("")) {
                insertCache(hostIp, rack);
                return rack;
            }
        }
        // failed using hostIP. Lookup using hostname.
        if (hostName == null) {
            insertCache(hostIp, "");
            return null;
        }
        cmdList.clear();
        cmdList.add(script);
        cmdList.add(hostName);

        rack = executeShellCommand(cmdList);
        if (rack == null) {
            insertCache(hostName, "");
            return null;
        }
        rack = rack.trim();
        insertCache(hostName, rack);
        return rack.equals("") ? null : rack;
    }

    /**
     * File.lastModified gives 0 for a missing file, so a missing script never clears the cache.
     * The first check clears the still-empty cache and records the time without logging.
     */
    @Override
    public void checkIfModified() {
        if (script == null || script.equals("")) {
            return;
        }
        try {
            File f = new File(script);
            long ts = f.lastModified();
            if (ts > timestamp) {
                if (timestamp != 0) {
                    LOG.info("Invalidating script based mapping cache");
                }
                invalCache();
                timestamp = ts;
            }
        } catch (Throwable e) {
            LOG.debug("Error while checking mtime on {}",
                        script);
            e.printStackTrace();
        }
    }
}
