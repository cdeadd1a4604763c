/*
 * Runs under PowerMockRunner and checks that a product with a zero operand is zero, using its own
 * inner Calculator that shadows the package-level one.
 */
package com.galvitor.fs.cldb;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
public class PowerMockSampleTest {
    /**
     * A non-static inner class, so each instance is created through the enclosing test instance.
     */
    class Calculator {
        int multiply(int x, int y) {
            return x * y;
        }
    }

    @Test
    public void multiplicationOfZeroIntegersShouldReturnZero() {
        Calculator calc = new Calculator();
        Assert.assertEquals("10 x 0 must be 0", 0, calc.multiply(10, 0));
        Assert.assertEquals("0 x 10 must be 0", 0, calc.multiply(0, 10));
        Assert.assertEquals("0 x 0 must be 0", 0, calc.multiply(0, 0));
    }
}
