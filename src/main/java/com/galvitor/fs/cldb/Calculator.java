/*
 * Multiplies two ints; products beyond int range wrap per Java arithmetic.
 */
package com.galvitor.fs.cldb;

class Calculator {
    int multiply(int x, int y) {
        return x * y;
    }
}
