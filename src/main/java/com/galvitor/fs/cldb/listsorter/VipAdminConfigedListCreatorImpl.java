/*
 * Builds the list of administrator-configured virtual IPs that pass the CLI filters. For each
 * entry in the handler's configured map, it builds a filterable holding the VIP range and the
 * known interfaces for the entry's device MACs. It then tests that filterable with FilterUtil and
 * adds a handler-built VirtualIPInfo for each match. Filters are stored by setFilters and read on
 * each createList call.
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

public class VipAdminConfigedListCreatorImpl implements ListCreationInterface<CLDBProto.VirtualIPInfo> {
	List<Filter> filters;

	private VipHandler vipHandler;

	public VipAdminConfigedListCreatorImpl(VipHandler handle) {
		this.vipHandler = handle;
	}

	public void setFilters(List<Filter> filters) {
		this.filters = filters;
	}

	private VirtualIpFilterable createVirtualIpFilterable(Long vip, VirtualIPInfo v) {
		VirtualIpFilterable vFilter = new VirtualIpFilterable();
		vFilter.setvIp(vip);
		vFilter.setvIpEnd(v.getVIpEnd());
		// MACs that have no known interface are skipped, so the filterable can hold fewer
		// interfaces than the entry has devices.
		for (int j = 0; j < v.getDevInfoCount(); j++) {
			String macaddr = v.getDevInfo(j).getMacaddress();
			InterfaceInfo ifIn = vipHandler.getInterfaceInfo(macaddr);
			if (ifIn != null) {
				vFilter.addInterfaceInfo(ifIn);
			}
		}
		return vFilter;
	}

	@Override
	public List<VirtualIPInfo> createList() {
		ArrayList<VirtualIPInfo> list = new ArrayList<VirtualIPInfo>();

		Map<Long, CLDBProto.VirtualIPInfo> vIpConf = this.vipHandler.getVIpConf();
		Iterator<Long> keys = vIpConf.keySet().iterator();
		while (keys.hasNext()) {
			Long vip = keys.next();

			CLDBProto.VirtualIPInfo v = vIpConf.get(vip);

			// A new filterable is built for each entry, so one VIP's interfaces are never added to
			// another's.
			boolean filtered = FilterUtil.applyFilters(createVirtualIpFilterable(vip, v), filters);
			if (filtered) {
				list.add(vipHandler.createVirtualIPInfoBuilder(v));
			}
		}
		return list;
	}
}
