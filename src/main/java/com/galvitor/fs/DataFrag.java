/*
 * Linked-list node holding an off to eoff range and an int value.
 */
package com.galvitor.fs;

class DataFrag {
    public long off;
    public long eoff;
    public int data;
    public DataFrag next;

    DataFrag() {
    }

    DataFrag(DataFrag df) {
	off = df.off;
	eoff = df.eoff;
	data = df.data;
	next = df.next;
    }

    /**
     * Copies every node along next, so the returned list shares no nodes with the original.
     */
    public DataFrag DeepClone() {
	DataFrag srcNode = this;
	DataFrag head = new DataFrag(this);

	DataFrag destNode = head;
	while (srcNode.next != null) {
	    destNode.next = new DataFrag(srcNode.next);
	    
	    srcNode = srcNode.next;
	    destNode = destNode.next;
	}

	return head;
    }
}
