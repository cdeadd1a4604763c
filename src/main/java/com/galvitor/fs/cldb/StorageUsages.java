/*
 * Pairs a userdata amount with a metadata amount, both held as longs.
 */
package com.galvitor.fs.cldb;

class StorageUsages {
    StorageUsages(long userdata, long metadata) {
        this.userdata = userdata;
        this.metadata = metadata;
    }

    long userdata;
    long metadata;
}
