package com.galvitor.fs.jni;

/**
 * The errno values and their messages for the client, the same ones the RPC replies use.
 */
public class Errno extends com.galvitor.baseutils.Errno {
}
