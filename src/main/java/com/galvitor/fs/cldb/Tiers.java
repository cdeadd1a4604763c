/*
 * Holds the sentinel tier id -1, meaning no valid tier.
 */
package com.galvitor.fs.cldb;

public class Tiers {

    public static final int TIER_ID_INVALID = -1;
 }
