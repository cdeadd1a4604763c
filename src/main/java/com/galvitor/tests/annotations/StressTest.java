package com.galvitor.tests.annotations;

/**
 * JUnit category: a test that long-running load on a cluster.
 */
public interface StressTest {
}
