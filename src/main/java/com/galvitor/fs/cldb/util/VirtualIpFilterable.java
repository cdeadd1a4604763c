package com.galvitor.fs.cldb.util;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Common;

import java.util.HashSet;

/**
 * Provides the ability to filter the result set of a VIP list query based on various node criteria.
 */
public class VirtualIpFilterable implements Filterable
{
    /**
     * The range ends are kept as dotted strings converted from their long form.
     */
    private String vIp;
    private String vIpEnd;
    /**
     * Sets collapse duplicate values added across repeated addInterfaceInfo calls.
     */
    private final HashSet<String> hostnames = new HashSet<>();
    private final HashSet<String> ipAddrs = new HashSet<>();
    private final HashSet<String> macAddrs = new HashSet<>();

    /**
     * Converts and saves the low end of the VIP range
     */
    public void setvIp(long vip) {
    	vIp = Util.longToIp(vip);
    }

    /**
     * Converts and saves the top end of the VIP range
     */
    public void setvIpEnd(long vipe){
    	vIpEnd = Util.longToIp(vipe);
    }

    /**
     * Add an interface info to the collection of information that can be filtered against
     * @param ifInfo
     */
    public void addInterfaceInfo(Common.InterfaceInfo ifInfo)
    {
        // Only fields present in ifInfo are recorded; absent ones are skipped.
        if(ifInfo.hasIp()) {
            ipAddrs.add(Util.longToIp(ifInfo.getIp()));
        }

        if(ifInfo.hasHostname()) {
            hostnames.add(ifInfo.getHostname());
        }

        if(ifInfo.hasMacaddress())
            macAddrs.add(ifInfo.getMacaddress());
    }

    /**
     * Returns the field information from the backing data in a Filterable instance.
     * @param filter
     */
    @Override
    public Object getValueInData(CLIProto.Filter filter)
    {
        int field = filter.getFieldId();
        // The field id must be a NodeInfo number. Protobuf's valueOf(int) returns null for an
        // unknown number, and switching on null throws NullPointerException.
        switch(CLDBProto.NodeInfo.valueOf(field))
        {
            case Ip:
                // Each call returns a fresh array. Element order follows HashSet iteration and is
                // unspecified.
                String ips[] = new String[ipAddrs.size()];
                ipAddrs.toArray(ips);
                return ips;
                
            case Hostname:
                String hosts[] = new String[hostnames.size()];
                hostnames.toArray(hosts);
                return hosts;

            case MacAddress:
                String macs[] = new String[macAddrs.size()];
                macAddrs.toArray(macs);
                return macs;

		// Null if the setter was never called.
		case VirtualIp:		
		    return vIp;
			
		case VirtualIpEnd:
		    return vIpEnd;
		
		default:
		    break;
	}
	
	return null;
    }

    /**
     * Returns the field information from a Filter instance.
     * @param filter
     */
    @Override
    public Object getValueInFilter(CLIProto.Filter filter)
    {
        int field = filter.getFieldId();
        switch(CLDBProto.NodeInfo.valueOf(field)) {
            // Every supported field is compared against the filter's string value.
            case Ip:
            case Hostname:
            case MacAddress:
                return filter.getFieldVal().getValString();
		case VirtualIp:
		    return filter.getFieldVal().getValString();
		case VirtualIpEnd:
		    return filter.getFieldVal().getValString();

            default:
                break;
        }

        return null;
    }

    /**
     * Reset the backing data to prepare for reuse
     */
    @Override
    public void reset()
    {
		vIp = null;
		vIpEnd = null;
	
	// The sets are final, so they are cleared in place rather than replaced.
	hostnames.clear();
	ipAddrs.clear();
	macAddrs.clear();
    }
}
