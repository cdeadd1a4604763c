package com.galvitor.db.tests.condition;

/**
 * Names the logger of the condition tests.
 */
public class TestCondition {
}
