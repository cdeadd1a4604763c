/*
 * Record of one file's state, built by one of three constructors: a fresh entry for a path, a
 * snapshot view of an entry, or a copy of an entry.
 */
package com.galvitor.fs;

import java.util.Random;

import org.apache.hadoop.fs.FSDataOutputStream;

class Vnode {
    private final String SNAPSHOT = "SnapShot";
    public String name;       // name of the file
    public long size;         // size of the file
    public boolean removed;
    public DataFrag data;
    public FSDataOutputStream fhOut;
    public Random rand;
    public int parent;
    public boolean hasBaseXattr ;
    public boolean hasXattr ;
    public boolean hasAce ;
    public String xName ;
	
	Vnode(String path) {
		this.name = new String(path);
		this.removed = false;
		this.size = 0;
		this.parent = 0;
		this.hasAce = false;
		this.hasXattr =false;
		this.hasBaseXattr = false;
		this.xName = null;
	}

    /**
     * Prefixes the name with the snapshot directory; for example, id 3 and name /f1 give
     * .snapshot/SnapShot3/f1. Size, removed and rand carry over. Parent, the attribute flags and
     * xName are reset, and data and fhOut stay null.
     */
    Vnode(Vnode vn, int snapID) {
    	this.name = new String(".snapshot/"+ SNAPSHOT + snapID + vn.name);
    	this.size = vn.size;
    	this.removed = vn.removed;
    	this.rand = vn.rand; 
    	this.parent = 0;
    	this.hasAce = false;
    	this.hasXattr =false;
    	this.hasBaseXattr = false;
    	this.xName = null;
    }
    
    /**
     * The strings are new objects, but data, fhOut and rand refer to the same objects as the
     * source.
     */
    Vnode(Vnode vn) {
    	this.name = new String(vn.name);
    	this.size = vn.size;
    	this.removed = vn.removed;
    	this.rand = vn.rand;
        this.parent = vn.parent; 
    	this.hasBaseXattr = vn.hasBaseXattr;
    	this.hasXattr = vn.hasXattr;
    	this.hasAce = vn.hasAce;
    	if (vn.xName != null)
            this.xName = new String(vn.xName);
        this.data = vn.data;
        this.fhOut = vn.fhOut;
        this.rand = vn.rand;
    }
}
