package com.galvitor.fs.gateway.external;

import java.io.IOException;

/** Thrown when an error occurrs in the external sink. */
public class MapRExternalSinkException extends IOException {

    public MapRExternalSinkException(final String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace survives.
     */
    public MapRExternalSinkException(final String msg, final Throwable cause) {
        super(msg, cause);
    }
}
