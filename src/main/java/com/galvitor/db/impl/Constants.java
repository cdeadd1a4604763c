package com.galvitor.db.impl;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.ojai.FieldPath;

/**
 * Constants of the document tables.
 */
public class Constants {
  /**
   * Family id and name of the default column family, which holds the whole document.
   */
  public static final int DEFAULT_FAMILY_ID = 0;
  public static final String DEFAULT_FAMILY = "default";

  /**
   * Ordered maps: the default family first.
   */
  public static final BiMap<FieldPath, Integer> DEFAULT_FAMILY_MAP =
      ImmutableBiMap.of(FieldPath.EMPTY, DEFAULT_FAMILY_ID);
  public static final Map<Integer, String> DEFAULT_NAME_MAP =
      ImmutableMap.of(DEFAULT_FAMILY_ID, DEFAULT_FAMILY);

  /**
   * The fake field that stands for the raw row key (binary) in conditions; the document id is
   * the _id field.
   */
  public static final FieldPath ROWKEY_FIELD_PATH = FieldPath.parseFrom("$$row_key");

  /**
   * Field under which a non-default family's root is written in that family's buffer.
   */
  public static final FieldPath DUMMY_FIELDPATH_V = FieldPath.parseFrom("v");

  /**
   * Field that reports a document's last modification time.
   */
  public static final FieldPath LAST_MODIFIED_TIMESTAMP_FP = FieldPath.parseFrom("$$updateTime");
}
