package com.galvitor.baseutils.audit;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A value an audited operation changed: its name, the value before and the value after. A null
 * side (nothing before a create, nothing after a remove) is left out of the record.
 */
public class KeyValue {
  private final String key;
  private final String oldValue;
  private final String newValue;

  public KeyValue(String key, Object oldValue, Object newValue) {
    this.key = key;
    this.oldValue = oldValue == null ? null : String.valueOf(oldValue);
    this.newValue = newValue == null ? null : String.valueOf(newValue);
  }

  public String getKey() { return key; }
  public String getOldValue() { return oldValue; }
  public String getNewValue() { return newValue; }

  void addTo(ObjectNode n) {
    n.put("property", key);
    if (oldValue != null) n.put("oldValue", oldValue);
    if (newValue != null) n.put("newValue", newValue);
  }
}
