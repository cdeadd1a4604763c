/*
 * Defines a callback that receives one timer event as serialized bytes.
 */
package com.galvitor.fs.cldb.timer;

public interface TimerEventHandler {
	/**
	 * The event arrives undecoded; implementations interpret the byte array themselves.
	 */
	public void handle(byte []serializedEvent);
}
