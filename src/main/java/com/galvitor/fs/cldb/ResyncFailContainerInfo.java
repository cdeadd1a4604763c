/*
 * Holds a container ID together with a string ID, presumably for tracking failed resyncs. Two
 * instances are equal only when their container IDs match and both string IDs are non-null and
 * equal ignoring case.
 */
package com.galvitor.fs.cldb;

public class ResyncFailContainerInfo {
    
    private String spid;
    private int cid; 
    
    public ResyncFailContainerInfo(String spid, int cid) {
        this.spid = spid;
        this.cid = cid;
    }
    
    public String getSpId() {
        return this.spid;
    }
    
    public int getContainerId() {
        return this.cid;
    }
    
    /**
     * Hashing uses only the container ID. This stays consistent with equals, because equal objects
     * always share a container ID.
     */
    public int hashCode() {
        return (new Integer(this.cid)).hashCode();
    }
    
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        
        if (obj instanceof ResyncFailContainerInfo) {
            ResyncFailContainerInfo other = (ResyncFailContainerInfo) obj;
            // Case differences in the string ID are ignored, so "sp1" and "SP1" with the same
            // container ID are equal.
            return (this.cid == other.cid) && 
                (this.spid != null && other.spid != null && 
                 this.spid.equalsIgnoreCase(other.spid));
        }
        
        return false;
    }
    
}
