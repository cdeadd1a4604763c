/*
 * Runs ECPlacementPolicy.getNodesInTopology on a small list of file servers and logs which ones it
 * returns. PowerMock skips FileServer's static initializer and stubs the static
 * ECPlacementPolicy.getInstance to return a spy wrapping the real instance. init runs before the
 * test and loads a configuration from empty Properties and the shared Topology. The test then
 * passes eight servers on rack /data/ to addToRRLists and to the topology, adds a ninth to the
 * candidate list only, and queries the list. Nothing is asserted, so the results appear only in
 * the log.
 */
package com.galvitor.fs.cldb.ec;

import com.galvitor.fs.cldb.ContainerAllocatorLists;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.core.classloader.annotations.SuppressStaticInitializationFor;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
@SuppressStaticInitializationFor("com.galvitor.fs.cldb.topology.FileServer")
@PrepareForTest({ FileServer.class, ECPlacementPolicy.class })
public class ECGroupAllocationBasicTest {

    private static Logger logger = LogManager
            .getLogger(ECGroupAllocationBasicTest.class);

    // Ids 0 to 7 are registered in the topology; id 8 is the extra server placed only in the
    // candidate list.
    private static final int NUM_FILESERVERS = 8;

    private CLDBConfiguration conf;
    private Topology topology;
    private ECPlacementPolicy allocator;

    @Test
    public void test() throws Exception {
        // The spy is taken from the real instance before mockStatic, because afterwards
        // getInstance returns the stub. Any later caller of ECPlacementPolicy.getInstance() then
        // receives this spy.
        allocator = PowerMockito.spy(ECPlacementPolicy.getInstance());
        PowerMockito.mockStatic(ECPlacementPolicy.class);
        PowerMockito.when(ECPlacementPolicy.getInstance()).thenReturn(allocator);

        ContainerAllocatorLists allocLists = ContainerAllocatorLists.getInstance();

        List<FileServer> masterList = new ArrayList<>();
        for (int fsId = 0; fsId < NUM_FILESERVERS; ++fsId) {
            FileServer fs = allocFileServer(fsId, "/data/");
            allocLists.addToRRLists(fs);
            topology.addFileServer(fs.getLocation(), fs);
            masterList.add(fs);
            System.out.println(fs.getLocation());
        }
        // The ninth server, on rack /data/default-rack, is never given to addToRRLists or the
        // topology, so the query sees a candidate the topology does not hold.
        masterList.add(allocFileServer(NUM_FILESERVERS, "/data/default-rack"));
        String currentTopology = "/data";
        String excludeTopology = "/data/";

        System.out.println("Hello World");

        // currentTopology and excludeTopology differ only by the trailing slash. The result is
        // logged rather than asserted, and an empty result gets its own log line.
        List<FileServer> nodesInTopology = allocator.getNodesInTopology(masterList,
                currentTopology, excludeTopology);
        if(nodesInTopology.size() == 0) {
            logger.info("No nodes in topology " + currentTopology + " excluding topology " + excludeTopology);
        }
        for(FileServer fs: nodesInTopology) {
            logger.info("fsId: " + fs.getFileServerId());
        }
    }


    private FileServer allocFileServer(Integer fsId){
        Common.IPAddress ipAddr = Common.IPAddress.newBuilder().setHostname("host" + fsId).build();
        CLDBProto.FileServerProperties fsProps = CLDBProto.FileServerProperties.newBuilder().setTopology("/data").build();

        List<Integer> secondaryPorts = new ArrayList<Integer>();
        List<Integer> rdmaPorts = new ArrayList<Integer>();
        FileServer fs = new FileServer(fsId, fsId, Arrays.asList(ipAddr),
                secondaryPorts, Arrays.asList(ipAddr), secondaryPorts, null, "ec", "test-0.1",
                fsProps, "host" + fsId, 0L, 0, false, rdmaPorts, false);
        return fs;
    }

    // Same construction as Util.allocFileServer, but the port is always 6660 rather than an
    // optional argument.
    private FileServer allocFileServer(Integer fsId, String rack){
        String hostname = "host" + fsId;
        int port = 6660;
        Common.IPAddress ipAddr = Common.IPAddress.newBuilder().setHostname(hostname).setPort(port).build();
        CLDBProto.FileServerProperties fsProps = CLDBProto.FileServerProperties.newBuilder().setTopology(Topology.getInstanceTopologyFromRackPath(rack, hostname, port)).build();

        List<Integer> secondaryPorts = new ArrayList<Integer>();
        List<Integer> rdmaPorts = new ArrayList<Integer>();
        FileServer fs = new FileServer(fsId, fsId, Arrays.asList(ipAddr),
                secondaryPorts, Arrays.asList(ipAddr), secondaryPorts, null, "ec", "test-0.1",
                fsProps, "host" + fsId, 0L, 0, false, rdmaPorts, false);
        return fs;
    }

    @Before
    public void init() throws Exception {

        conf = CLDBConfigurationHolder.getInstance(new Properties());
        topology = Topology.getInstance();
        // Sets this class's logger to INFO so that the test's logger.info lines are emitted.
        Configurator.setLevel(LogManager.getLogger(ECGroupAllocationBasicTest.class).getName(), Level.INFO);
    }
}
