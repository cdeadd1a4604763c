/*
 * Builds a FileServer for tests. Its hostname is made from the id, its single address comes from
 * that hostname and port, its topology is derived from the rack path, and every other constructor
 * argument is a fixed test value.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Util {

    private static final int DEFAULT_MFS_PORT = 5660;

    public static FileServer allocFileServer(Integer fsId, String rack,
            Integer port) {
        String hostname = "host" + fsId;
        // A null port falls back to DEFAULT_MFS_PORT, so allocFileServer(3, rack, null) yields
        // host3 on port 5660.
        if (port == null) {
            port = DEFAULT_MFS_PORT;
        }
        Common.IPAddress ipAddr =
                Common.IPAddress.newBuilder().setHostname(hostname).setPort(port)
                        .build();
        CLDBProto.FileServerProperties fsProps =
                CLDBProto.FileServerProperties.newBuilder()
                        .setTopology(
                                Topology.getInstanceTopologyFromRackPath(rack,
                                        hostname, port)).build();

        // This one empty list is passed for both secondary-port arguments.
        List<Integer> secondaryPorts = new ArrayList<Integer>();
        List<Integer> rdmaPorts = new ArrayList<Integer>();
        return new FileServer(fsId, fsId, Arrays.asList(ipAddr),
                        secondaryPorts, Arrays.asList(ipAddr), secondaryPorts,
                        null, "ec", "test-0.1", fsProps, "host" + fsId, 0L,
                        0, false, rdmaPorts, false);
    }
}
