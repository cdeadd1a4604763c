/*
 * Declares the callbacks a condition node's visit method reports its parts through: one callback
 * per literal type, one for a field path, and two for operators. Each operator callback carries
 * its operand count, and the operator comes either as a query comparison op or as a string.
 */
package com.galvitor.db.impl;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Map;

import org.ojai.FieldPath;
import org.ojai.store.QueryCondition;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

public interface ConditionVisitor {
  void booleanLiteral(boolean b);
  void binaryLiteral(ByteBuffer bb);
  void nullLiteral();
  void longLiteral(long lv);
  void doubleLiteral(double dv);
  void floatLiteral(float fv);
  void intLiteral(int iv);
  void shortLiteral(short sv);
  void byteLiteral(byte bv);
  void stringLiteral(String sv);
  void timestampLiteral(OTimestamp ov);
  void dateLiteral(ODate ov);
  void timeLiteral(OTime ov);
  void intervalLiteral(OInterval ov);
  void decimalLiteral(BigDecimal bv);
  void mapLiteral(Map<String, Object> amap);

  void field(FieldPath fp);

  void operator(QueryCondition.Op op, int noperands);
  /**
   * Covers operators that have no QueryCondition.Op value, named by a string instead.
   */
  void operator(String op, int noperands);
}
