package com.galvitor.kvstore;

/**
 * Scanner of a table kept on a file server, as KvStore hands it out. The file server's scan
 * protocol (paging with cookies) is carried out by cldbs3server.store.Scanner, which implements
 * this type.
 */
public interface Scanner extends KvTableScanner {
}
