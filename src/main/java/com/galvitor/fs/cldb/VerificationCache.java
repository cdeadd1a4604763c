/*
 * Wraps one ConcurrentHashMap from container id to an integer value behind a singleton, so all
 * callers share the same entries; as with ConcurrentHashMap, null keys or values are rejected with
 * NullPointerException.
 */
package com.galvitor.fs.cldb;

import java.util.concurrent.ConcurrentHashMap;

/***
 * VerificationCache is a singleton cache keyed by container id.
 */
public class VerificationCache {
	
	private ConcurrentHashMap<Integer, Integer> cache;
	
	private VerificationCache() {
		cache = new ConcurrentHashMap<Integer, Integer>();
		}
	private static VerificationCache s_instance = new VerificationCache();
	
	public static VerificationCache getInstance() {
		return s_instance;
	}
	
	public void clear() {
		cache.clear(); 
	}
	
	public boolean isPresent(Integer containerId) {
		return cache.containsKey(containerId);
	}
	
	public Integer get(Integer containerId) {
		return cache.get(containerId);
	}
	
	public void remove(Integer containerId) {
		cache.remove(containerId);
	}
	
	public void put(Integer containerId, Integer value) {
		cache.put(containerId, value);
	}
}
