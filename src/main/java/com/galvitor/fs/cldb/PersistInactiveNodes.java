/*
 * Timer task that, each time it fires, asks the Topology singleton to persist all unreachable
 * FSIds, logging at info level before and after when info logging is enabled.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.topology.Topology;

import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PersistInactiveNodes extends TimerTask {
    private final static Logger LOG = LogManager.getLogger(PersistInactiveNodes.class);

    @Override
    public void run() {
        Topology topology = Topology.getInstance();
        if (LOG.isInfoEnabled()) {
            LOG.info("Persisting all unreachable FSIds");
        }
        topology.persistAllUnreachableFSIds();
        if (LOG.isInfoEnabled()) {
            LOG.info("Persisted all unreachable FSIds");
        }
    }
}
