/*
 * Maps hosts to topology strings read from a file of whitespace-separated "key value" lines,
 * looking a host up by IP first and then by host name. checkIfModified reloads the whole map when
 * the file's modification time is newer than the last one seen. Reload and resolve both lock on
 * the map, so a lookup never sees a half-loaded table.
 */
package com.galvitor.fs.cldb.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TableBasedMapping implements TopologyResolver {
    
    String mappingFile;
    long timestamp = 0;
    Map<String, String> topologyMap;
    public static final Logger LOG = LogManager.getLogger(TableBasedMapping.class);

    private void populateCache() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(mappingFile));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                // Ignore empty lines and lines beginning with #
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                String[] columns = line.split("\\s+");
                if (columns.length == 2) {
                    topologyMap.put(columns[0], columns[1]);
                } else {
                    LOG.warn("Line in file {} does not have two columns. Ignoring entry - {}", 
                            mappingFile, line);
                }
            }
        } catch (Exception e) {
            LOG.warn("Cannot read file " + mappingFile 
                    + ". Will return null for all nodes.", e);
            topologyMap.clear();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG.warn("Cannot close file " + mappingFile
                            + ". Will return null for all nodes.", e);
                    topologyMap.clear();
                }
            }
        }

    }

    public TableBasedMapping(String file) {
        mappingFile = file;
        topologyMap = new HashMap<String, String>();
        checkIfModified();
    }

    /**
     * timestamp takes the current time even when it did not increase. A missing file gives 0,
     * keeps the loaded entries, and makes the file's return count as a first population.
     */
    @Override
    public void checkIfModified() {
        try {
            File f = new File(mappingFile);
            long ts = f.lastModified();
            if (ts > timestamp) {
                if (timestamp == 0) {
                    LOG.info("Populating cache for table based mapping");
                } else {
                    LOG.info("Refreshing cache for table based mapping");
                }
                synchronized(topologyMap) {
                    topologyMap.clear();
                    populateCache();
                }
            }
            timestamp = ts;
        } catch (Throwable e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Error while checking mtime on {}",
                            mappingFile);
                e.printStackTrace();
            }
        }
    }

    /**
     * A null hostName finds nothing, since no null key is ever put into the map.
     */
    @Override
    public String resolve(String hostIp, String hostName) {
        synchronized(topologyMap) {
            String topo = topologyMap.get(hostIp);
            if (topo != null) {
                return topo;
            }
            topo = topologyMap.get(hostName);
            return topo;
        }
    }
}
