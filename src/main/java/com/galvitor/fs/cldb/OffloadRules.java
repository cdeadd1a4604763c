/*
 * Holds the sentinel id that offload-rule lookups treat as no rule.
 */
package com.galvitor.fs.cldb;

public class OffloadRules {
    /**
     * Returned by name-to-id lookups when no rule has that name.
     */
    public static final int OFFLOADRULE_ID_INVALID = -1;
}
