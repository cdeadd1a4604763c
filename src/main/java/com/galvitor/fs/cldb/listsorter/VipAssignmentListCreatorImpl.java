/*
 * Builds the list of assignable virtual IPs together with their current assignment. For each
 * assignable VIP it fills one reused filterable with the VIP and, if the VIP is assigned, the
 * interface holding it, then applies the filters. For each match it copies the address, netmask,
 * devices and service type into a new VirtualIPInfo. It also adds the assigned device and the
 * preferred device when they exist.
 */
package com.galvitor.fs.cldb.listsorter;

import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.VirtualIPInfo;
import com.galvitor.fs.cldb.topology.VipHandler;
import com.galvitor.fs.cldb.util.VirtualIpFilterable;
import com.galvitor.fs.cli.proto.CLIProto.Filter;
import com.galvitor.fs.proto.Common.InterfaceInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VipAssignmentListCreatorImpl implements ListCreationInterface<VirtualIPInfo> {
	List<Filter> filters;
	private VipHandler vipHandler;

	public VipAssignmentListCreatorImpl(VipHandler handle) {
		vipHandler = handle;
	}
	public void setFilters(List<Filter> filters) {
		this.filters = filters;
	}
	@Override
	public List<VirtualIPInfo> createList() {
		Map<Long, InterfaceInfo> assigned = vipHandler.getAssignedvIPList();
		ArrayList<VirtualIPInfo> list = new ArrayList<VirtualIPInfo>();
		// One filterable is reused for the whole loop, and reset is called at the start of each
		// pass before it is filled again.
		VirtualIpFilterable vFilter = new VirtualIpFilterable();

		Map<Long,VirtualIPInfo> assignables = vipHandler.getAssignablevIPList();
		Iterator<Long> keys = assignables.keySet().iterator();
		while (keys.hasNext()) {
			Long vIp = keys.next();
			vFilter.reset();
			vFilter.setvIp(vIp);

			CLDBProto.VirtualIPInfo v = assignables.get(vIp);
			InterfaceInfo vIpInfo = v.getVIpInfo();
			// A VIP with no entry in the assigned map still appears if it passes the filters; it
			// is simply listed without an assigned device.
			InterfaceInfo aInfo = assigned.get(vIp);
			if (aInfo != null) {
				vFilter.addInterfaceInfo(aInfo);
			}
			boolean match = FilterUtil.applyFilters(vFilter, filters);
			if (match) {
				VirtualIPInfo.Builder vIpBldr = VirtualIPInfo.newBuilder();
				vIpBldr.setVIpInfo(vIpInfo);
				vIpBldr.setNetmask(v.getNetmask());
				vIpBldr.addAllDevInfo(v.getDevInfoList());
				if (aInfo != null) {
					vIpBldr.setAssignedDev(aInfo);
				}
				vIpBldr.setServiceType(v.getServiceType());

				InterfaceInfo preferredMac = vipHandler.getPreferredMac(vIp);
				if (preferredMac != null) {
					// Only the MAC is taken from the preferred entry. Hostname and IP come from
					// the handler's interface lookup and are set only when that lookup has them.
					InterfaceInfo.Builder retPreferredMac = InterfaceInfo.newBuilder();
					retPreferredMac.setMacaddress(preferredMac.getMacaddress());
					InterfaceInfo iface = vipHandler.getInterfaceInfo(preferredMac
							.getMacaddress());
					if (iface != null) {
						if (iface.hasHostname()) {
							retPreferredMac.setHostname(iface.getHostname());
						}
						if (iface.hasIp()) {
							retPreferredMac.setIp(iface.getIp());
						}
					}
					vIpBldr.addPreferredDevInfo(retPreferredMac);
				}
				list.add(vIpBldr.build());
			}
		}

		return list;
	}
}
