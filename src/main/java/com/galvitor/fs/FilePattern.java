/*
 * Holds an offset, a count and a pattern string, all set together by the constructor.
 */
package com.galvitor.fs;

class FilePattern {
    public long offset;
    public int count;
    public String pattern;
    
    public FilePattern(long off, int cnt, String ptrn) {
        offset = off;
        count = cnt;
        pattern = ptrn;
    }
}
