/*
 * Builds a list of container infos by scanning a key-value table over integer keys 0 to
 * Integer.MAX_VALUE. Each key is a container id: the container is looked up with its locations,
 * and its size info is merged in. The isRW flag set at construction decides whether chain size and
 * inode usage are copied during that merge.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.Scanner;

import java.util.ArrayList;
import java.util.List;

public abstract class ContainerDatabase implements ContainerDB {

	/**
	 * When true, populateContainerSize also copies chain size and a positive used-inode count from
	 * the size info.
	 */
	private final boolean isRW;
	final CLDBProto.DummyProtobuf dummyProtobuf;

	   
	public ContainerDatabase(boolean isRW) {
	 
		this.isRW = isRW;
		this.dummyProtobuf = CLDBProto.DummyProtobuf.newBuilder().setDummyField(0).build();
	}

	

	/**
	 * Scan the DB
	 * @param table
	 */
	public List<CLDBProto.ContainerInfo> getContainerInfos(KvStore<Integer> table) {
		CLDBProto.ContainerInfo cInfo;

	    Scanner scan;
		Fileserver.KvMsg msg;
	    List<CLDBProto.ContainerInfo> cs = new ArrayList<CLDBProto.ContainerInfo>();

		scan = table.getScanner( 0,  Integer.MAX_VALUE, true);

		msg = null;
		while ((msg = scan.next()) != null) {
		    int containerId = msg.getKey().getIntKey();
		    cInfo = null;

		    cInfo = getContainerInfoWithLocations(containerId);
		    // skip containers whose info could not be read
		    if (cInfo != null) {
		        //Join with ContainerSizeInfo
		        cInfo = populateContainerSize(cInfo);
		        cs.add(cInfo);
		    }
		}
		// The scanner is closed only after the loop has seen every key.
		scan.close();
		return cs;
	}
	
	/**
	 * Get container Info along with SizeInfo 
	 * @param cinfo
	 * @return
	 */
	private CLDBProto.ContainerInfo populateContainerSize(CLDBProto.ContainerInfo cinfo) {
    
	    CLDBProto.ContainerSizeInfo csinfo = getContainerSizeInfo(cinfo.getContainerId());            
	    
	    // Builds a new message from a copy of cinfo, because protobuf messages cannot be changed
	    // in place.
	    CLDBProto.ContainerInfo.Builder newCInfo = CLDBProto.ContainerInfo.newBuilder(cinfo);
	    if (csinfo != null) {
	        newCInfo.setOwnedSizeMB(csinfo.getOwnedSizeMB());                                //Replaces containerInfo's owned with containerSizeInfo's
	        newCInfo.setSharedSizeMB(csinfo.getSharedSizeMB());
	        newCInfo.setLogicalSizeMB(csinfo.getLogicalSizeMB());

	        if (isRW) {
	            newCInfo.setChainSizeMB(csinfo.getChainSizeMB());
	            // Only a positive count replaces the existing value, so a size info reporting 0
	            // keeps the count already in cinfo.
	            if (csinfo.getNumInumUsed() > 0) {
	                newCInfo.setNumInumUsed(csinfo.getNumInumUsed());
	            }
	        }
	        
	    }
	    // When no size info exists, the result carries the same field values as the input.
	    return newCInfo.build();
	}



}
