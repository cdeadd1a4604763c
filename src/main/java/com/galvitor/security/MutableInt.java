package com.galvitor.security;

/**
 * An int the security calls fill in: the error code of the last call, 0 when it succeeded.
 */
public class MutableInt {
  private int value;

  public MutableInt() {
    value = 0;
  }

  public int GetValue() {
    return value;
  }

  public void SetValue(int value) {
    this.value = value;
  }
}
