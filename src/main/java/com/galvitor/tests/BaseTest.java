package com.galvitor.tests;

import org.junit.Rule;
import org.junit.rules.TestName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of the test classes: logs the start and end of each test method.
 */
public abstract class BaseTest {
  private static final Logger logger = LoggerFactory.getLogger(BaseTest.class);

  @Rule
  public final TestName testName = new TestName() {
    @Override
    protected void starting(org.junit.runner.Description d) {
      super.starting(d);
      logger.info("Starting {}.{}", d.getClassName(), d.getMethodName());
    }

    @Override
    protected void finished(org.junit.runner.Description d) {
      logger.info("Finished {}.{}", d.getClassName(), d.getMethodName());
    }
  };
}
