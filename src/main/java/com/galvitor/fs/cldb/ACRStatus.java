/*
 * Holds two flags that a caller reads and sets: whether a log flush is still needed, which starts
 * true, and whether I/O happened, which starts false.
 */
package com.galvitor.fs.cldb;

class ACRStatus {
    boolean needsLogFlush;
    boolean didIO;
    ACRStatus() {
        needsLogFlush = true;
        didIO = false;
    }

    void setNeedsLogFlush(boolean val) {
        needsLogFlush = val;
    }
    boolean getNeedsLogFlush() {
        return this.needsLogFlush;
    }

    void setDidIO(boolean val) {
        didIO = val;
    }
    boolean getDidIO() {
        return this.didIO;
    }
}
