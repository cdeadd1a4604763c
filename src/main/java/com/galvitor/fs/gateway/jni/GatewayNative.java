package com.galvitor.fs.gateway.jni;

/**
* This class provides native java methods to run gateway
* 
*/
public class GatewayNative {

	/**
	 * Resolved from a loaded native library; if none provides it, calls throw
	 * UnsatisfiedLinkError.
	 */
	public static native void startGatewayJNI(int nio, int port, int maxLevel,
			int maxIO, int timeout, int windowTimeout, String clusterName,
			String specialMode, String gatewayMode, String specialArg,
			long maxSize, long maxMemory, int nThreads, long flushTime);

	public static native int getNextWork(long work);
}
