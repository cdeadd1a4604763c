package com.galvitor.fs.cldb.topology;

/**
 * Status of the container placement attempt
 */
public class ContainerPlacementStatus {
    /**
     * True if there were no nodes in the given location
     */
    public boolean noNodes = false;

    /**
     * noNodes starts false. The default policy only ever sets it to true, so reuse one instance
     * per attempt.
     */
    public ContainerPlacementStatus() {
    }

    /**
     * Whether a failed placement may be tried again later.
     */
    public enum ErrorCode {
        ErrNoError, RetriableError, NonRetriableError, ResyncSrcSlotsUnavailable
    }

    private ErrorCode errorCode = ErrorCode.ErrNoError;
    private final StringBuilder message = new StringBuilder();
    private final java.util.concurrent.atomic.AtomicInteger numReplicasPlaced =
            new java.util.concurrent.atomic.AtomicInteger();

    /**
     * Readies the instance for the next placement attempt.
     */
    public void init() {
        noNodes = false;
        errorCode = ErrorCode.ErrNoError;
        message.setLength(0);
        numReplicasPlaced.set(0);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Messages accumulate, separated by "; ".
     */
    public void appendMsg(String msg) {
        if (message.length() > 0) {
            message.append("; ");
        }
        message.append(msg);
    }

    public String getMessage() {
        return message.toString();
    }

    public int getNumReplicasPlaced() {
        return numReplicasPlaced.get();
    }

    public int addAndGetNumReplicasPlaced(int delta) {
        return numReplicasPlaced.addAndGet(delta);
    }
}
