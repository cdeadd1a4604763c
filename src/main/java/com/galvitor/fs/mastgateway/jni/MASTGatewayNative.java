package com.galvitor.fs.mastgateway.jni;

/**
 * Native library must be loaded first, else calls throw UnsatisfiedLinkError.
 */
public class MASTGatewayNative {

    /**
     * Starts the MAST gateway in native code.
     */
    public static native void startMASTGatewayJNI(int columnFamilyMask, String tableName, byte[] gwConf);
}
