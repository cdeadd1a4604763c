/*
 * Builds one VirtualIPInfo message for each server from the VipHandler that passes the filters
 * given to setFilters and has at least one network device. Each message carries the server's
 * devices, a state string and its client type.
 */
package com.galvitor.fs.cldb.listsorter;

import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.Node;
import com.galvitor.fs.cldb.topology.VipHandler;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * A callback implementation to prepare Nfs vip list
 */
public class NfsVipListCreatorImpl implements
        ListCreationInterface<CLDBProto.VirtualIPInfo> {
    List<CLIProto.Filter> filters;
    private VipHandler vipHandler;

    public NfsVipListCreatorImpl(VipHandler handle) {
        this.vipHandler = handle;
    }

    /**
     * Callers in this package set the filters before createList, which reads the field on each
     * call.
     */
    protected void setFilters(List<CLIProto.Filter> filters) {
        this.filters = filters;
    }

    @Override
    public List<CLDBProto.VirtualIPInfo> createList() {
        ArrayList<CLDBProto.VirtualIPInfo> list = new ArrayList<CLDBProto.VirtualIPInfo>();
        List<Node> servers = vipHandler.getServers();
        for (Node server : servers) {
            boolean filtered = FilterUtil.applyFilters(server, filters);
            if (filtered) {
                List<Common.InterfaceInfo> devices = server.getDevices();
                CLDBProto.VirtualIPInfo.Builder vb = CLDBProto.VirtualIPInfo.newBuilder();
                for (Common.InterfaceInfo device : devices) {
                    vb.addDevInfo(device);
                    // The state is rewritten on each device iteration from the same server checks.
                    // Active is checked first, and a server that is neither active nor dead is
                    // reported as FAILOVER.
                    if (server.isActive()) {
                        vb.setState("ACTIVE");
                    } else if (server.isDead()) {
                        vb.setState("DEAD");
                    } else {
                        vb.setState("FAILOVER");
                    }
                }
                vb.setServiceType(server.getClientType());
                // A server with no devices still gets a builder but is dropped here, so it never
                // appears in the returned list.
                if (vb.getDevInfoCount() > 0) {
                    list.add(vb.build());
                }
            }
        }
        return list;
    }
}
