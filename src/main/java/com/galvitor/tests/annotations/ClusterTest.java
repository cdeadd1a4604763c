package com.galvitor.tests.annotations;

/**
 * JUnit category: a test that needs a running cluster.
 */
public interface ClusterTest {
}
