/*
 * Checks that multiplying by zero gives zero with the package-level Calculator, marked with the
 * JUnit Jupiter @Test and asserted through JUnit 4's Assert.
 */
package com.galvitor.fs.cldb;

import org.junit.Assert;
import org.junit.jupiter.api.Test;

public class SampleTest {
    @Test
    public void multiplicationOfZeroIntegersShouldReturnZero() {
        Calculator calc = new Calculator();
        Assert.assertEquals("10 x 0 must be 0", 0, calc.multiply(10, 0));
        Assert.assertEquals("0 x 10 must be 0", 0, calc.multiply(0, 10));
        Assert.assertEquals("0 x 0 must be 0", 0, calc.multiply(0, 0));
    }
}
