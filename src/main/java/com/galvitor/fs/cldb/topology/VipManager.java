/*
 * Routes virtual IP operations to the NFS or S3 VIP handler by keeping a map from each VIP, stored
 * as a long, to its service type and owning handler. initServerVipsMap fills that map from the
 * table store and seeds each handler with its share of VIPs. Add, remove, move and edit look up
 * the map per IP before delegating, and add and remove change the map only when the handler
 * reports 0. Listing skips the map, walks the handlers directly and carries the paging window from
 * one handler to the next.
 */
package com.galvitor.fs.cldb.topology;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.ErrorCodeAndDesc;
import com.galvitor.fs.cldb.InvalidFilterException;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class VipManager {
    /**
     * Each VIP in a configured range has its own entry: addVirtualIPs writes one per IP and
     * removevIps deletes one per IP, so the range 10 to 12 occupies three keys.
     */
    private final Map<Long, VipHandlerObject> vipToHandler = new ConcurrentHashMap<Long, VipManager.VipHandlerObject>();
    private static final VipManager s_instance = new VipManager();
    private final Table tableStore = Table.getInstance();
    
    public static VipManager getInstance()
    {
        return s_instance;
    }
    
    /**
     * True when the VIP's recorded service type is NFS_V3 or NFS_V4; the VIP is expected to be
     * present in the map.
     */
    boolean isVipOfTypeNFS(Long vip)
    {
        return (vipToHandler.get(vip).clientType == CLDBProto.ClientType.NFS_V3 || 
                vipToHandler.get(vip).clientType == CLDBProto.ClientType.NFS_V4);
    }
    
    public void initServerVipsMap() throws InvalidProtocolBufferException
    {
        VipHandler nfsVipHandle = NFSHandler.getInstance().getVipHandler();
        VipHandler s3VipHandle = S3ServerHandler.getInstance().getVipHandler();
        
        Map<Long, CLDBProto.VirtualIPInfo> totalVipsInfo = tableStore.getVirtualIPs();
        Map<Long, CLDBProto.VirtualIPInfo> nfsVipsInfo = new TreeMap<Long, CLDBProto.VirtualIPInfo>();
        Map<Long, CLDBProto.VirtualIPInfo> s3VipsInfo = new TreeMap<Long, CLDBProto.VirtualIPInfo>();
        
        // VIPs with any service type other than NFS_V3, NFS_V4 or S3 go into neither handler's map
        // nor vipToHandler.
        for(Long vIP: totalVipsInfo.keySet())
        {
            CLDBProto.VirtualIPInfo vIpInfo = totalVipsInfo.get(vIP);
            if(vIpInfo.getServiceType() == CLDBProto.ClientType.NFS_V3 || vIpInfo.getServiceType() == CLDBProto.ClientType.NFS_V4)
            {
                nfsVipsInfo.put(vIP, vIpInfo);
                vipToHandler.put(vIP, new VipHandlerObject(vIpInfo.getServiceType(), nfsVipHandle));
            }
            else if(vIpInfo.getServiceType() == CLDBProto.ClientType.S3)
            {
                s3VipsInfo.put(vIP, vIpInfo);
                vipToHandler.put(vIP, new VipHandlerObject(vIpInfo.getServiceType(), s3VipHandle));
            }
        }
        // Both handlers are initialized even when their subset is empty, each receiving only VIPs
        // of its own service type, ordered by VIP through the TreeMap.
        nfsVipHandle.initNfsVIPsmap(nfsVipsInfo);
        s3VipHandle.initNfsVIPsmap(s3VipsInfo);
    }
    
    public int addVirtualIPs(Long startVip, CLDBProto.VirtualIPInfo vIpInfo, long endVip)
    {
        VipHandler vipHandler = null;
        
        // The whole request is rejected with 17 if any IP from startVip to endVip inclusive is
        // already mapped, before any handler is called, so nothing is partly added.
        for(long ip = startVip; ip <= endVip; ip++)
        {
            vipHandler = vipToHandler.get(ip) != null ? vipToHandler.get(ip).handler : null;
            if(vipHandler != null)
            {
                return 17;
            }
        }
        
        if(vIpInfo.getServiceType() == CLDBProto.ClientType.NFS_V3 || vIpInfo.getServiceType() == CLDBProto.ClientType.NFS_V4)
        {
            vipHandler = NFSHandler.getInstance().getVipHandler();
        }
        else if(vIpInfo.getServiceType() == CLDBProto.ClientType.S3)
        {
            vipHandler = S3ServerHandler.getInstance().getVipHandler();
        }
        
        // The entire range goes to the one handler chosen by the requested service type.
        int ret = vipHandler.addVirtualIPs(startVip, vIpInfo, endVip);
        
        // Mappings are recorded only on a 0 result, one per IP; for startVip 10 and endVip 12 that
        // is keys 10, 11 and 12.
        if(ret == 0)
        {
            for(long ip = startVip; ip <= endVip; ip++)
                vipToHandler.put(ip, new VipHandlerObject(vIpInfo.getServiceType(), vipHandler));
        }
        
        return ret;
    }
    
    /**
     * Method to remove the virtual IPs in the given range. The Start and End IPs
     * are the same when a single IP is removed.
     */
    public void removevIps(Long vIpStart, Long vIpEnd, ErrorCodeAndDesc ret)
    {
        VipHandler vipHandler = null;
        
        // Each IP is removed on its own through its own handler, so a range can span VIPs of
        // different handlers; an unknown IP ends the loop with status 22 after the IPs before it
        // have already been handled.
        for(long ip = vIpStart; ip <= vIpEnd; ip++)
        {
            vipHandler = vipToHandler.get(ip) != null ? vipToHandler.get(ip).handler : null;
            
            if(vipHandler == null)
            {
                ret.setValues(22, "Unknown vip " + ip);
                return;
            }
            
            vipHandler.removevIps(ip, ip, ret);

            // The map entry is dropped only when the handler reports status 0; the loop then goes
            // on to the next IP with the same ret object.
            if (ret.getStatus() == 0)
                vipToHandler.remove(ip);
        }
    }
    
    /**
     * This function gets the start & end IP of the vIps to be moved, as well 
     * as the device information to which they have to be moved.
     * Returns 22 if an IP in the range is unknown or has a different service type.
     */
    public int movevIps(Long vIpStart, Long vIPEnd, Common.InterfaceInfo dev, StringBuilder msg, CLDBProto.ClientType serviceType)
    {
        VipHandler vipHandler = null;
        int err = 0;
        
        // Both checks run per IP as the loop reaches it, so IPs before an unknown or mismatched
        // one have already been moved when 22 is returned; otherwise the result of the last
        // handler call is returned.
        for(long ip = vIpStart; ip <= vIPEnd; ip++)
        {
            vipHandler = vipToHandler.get(ip) != null ? vipToHandler.get(ip).handler : null;
            if(vipHandler == null)
            {
                msg.append("Unknown vip " + ip);
                return 22;
            }
            
            if(vipToHandler.get(ip).clientType != serviceType)
            {
                msg.append("Cannot move vip with serviceType " + vipToHandler.get(ip).clientType + " to serviceType " +
                            serviceType);
                return 22;
            }
            
            err = vipHandler.movevIps(ip, ip, dev, msg, serviceType);
        }
        
        return err;
    }

    public int editVirtualIpConfig(Long vIP, CLDBProto.VirtualIPInfo vIpInfo, long vIpEnd, StringBuilder msg)
    {
        VipHandler vipHandler = null;
        int err = 0;
        
        // Applies the same vIpInfo to each IP in turn through that IP's own handler, stopping with
        // 22 at the first unknown IP; the returned value is that of the last handler call.
        for(long ip = vIP; ip <= vIpEnd; ip++)
        {
            vipHandler = vipToHandler.get(ip) != null ? vipToHandler.get(ip).handler : null;
            if(vipHandler == null)
            {
                msg.append("Unknown vip " + ip);
                return 22;
            }
            
            err = vipHandler.editVirtualIpConfig(ip, vIpInfo, ip, msg);
        }
        
        return err;
    }
    
    public void listVirtualIps(CLDBProto.ListVirtualIpRequest req, CLDBProto.ListVirtualIpResponse.Builder bldr) throws InvalidFilterException
    {
        // Without a limiter the listing starts at offset 0 and returns at most 50 entries.
        int start = req.hasLimiter() ? req.getLimiter().getStart() : 0;
        int limit = req.hasLimiter() ? req.getLimiter().getLimit() : 50;

        List<VipHandler> handlers = new ArrayList<VipHandler>();
        if (req.getListType() == CLDBProto.ListVirtualIpRequest.ListType.NfsMacs) {
            handlers.add(NFSHandler.getInstance().getVipHandler());
        } else {
            handlers.add(NFSHandler.getInstance().getVipHandler());
            handlers.add(S3ServerHandler.getInstance().getVipHandler());
        }

        // NfsMacs queries only the NFS handler and is then served as a plain Macs listing.
        CLDBProto.ListVirtualIpRequest.ListType type = req.getListType() == CLDBProto.ListVirtualIpRequest.ListType.NfsMacs ? CLDBProto.ListVirtualIpRequest.ListType.Macs :
                req.getListType();
        VipInfoList infoObj = null;
        int total = 0;
        for (VipHandler vipHandler : handlers) {
            if (type == CLDBProto.ListVirtualIpRequest.ListType.RangeConfigured) {
                infoObj = vipHandler.buildvIPConfig(req, start, limit);
            } else if (type == CLDBProto.ListVirtualIpRequest.ListType.Macs) {
                infoObj = vipHandler.getNfsMacs(req, start, limit);
            } else {
                infoObj = vipHandler.buildvIPAssignments(req, start, limit);
            }

            // Carry the remaining window (start/limit) over to the next handler
            limit -= infoObj.elementCount();
            total += infoObj.totalCount();
            bldr.addAllVIpInfos(infoObj.out());
            // start is an offset across all handlers combined: with start 60 and a first handler
            // holding 40 VIPs, that handler adds nothing and start becomes 20 for the next; with
            // start 10 it adds up to 30 entries, limit drops from 50 to 20 and start resets to 0.
            if (start <= (infoObj.totalCount()-1))
                start = 0;
            else
                start -= infoObj.totalCount();
        }

        bldr.setTotal(total);
    }
    
    /**
     * Pairs a VIP's service type with the handler that owns it; isVipOfTypeNFS and the
     * service-type check in movevIps compare against this type.
     */
    private class VipHandlerObject {
        CLDBProto.ClientType clientType;
        VipHandler handler;
        
        VipHandlerObject(CLDBProto.ClientType client, VipHandler handle)
        {
            clientType = client;
            handler = handle;
        }
    }
}
