package com.galvitor.db.index;

import org.ojai.FieldPath;

/**
 * One field of a secondary index: its path, sort order, and whether it is a function of the
 * document or its modification time.
 */
public interface IndexFieldDesc {
  public enum Order {
    None, Asc, Desc
  }

  FieldPath getFieldPath();

  Order getSortOrder();

  boolean isFunctional();

  boolean isOnMTime();
}
