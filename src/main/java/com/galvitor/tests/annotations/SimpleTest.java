package com.galvitor.tests.annotations;

/**
 * JUnit category: a test that needs no cluster.
 */
public interface SimpleTest {
}
