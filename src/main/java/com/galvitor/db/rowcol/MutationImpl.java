/*
 * Builds a document mutation in two forms at once. Each set, setOrReplace, append, merge,
 * increment, decrement or delete call turns its value into a KeyValue through DBValueBuilderImpl,
 * tags it with an operation code and time flags, stores it at its path in a backing
 * DBDocumentImpl, and appends a matching MutationOp to an ordered list. getSerialized writes only
 * the backing document. fromSerializedValue decodes such bytes into a fresh document and rebuilds
 * the op list by walking it for tagged values. The needsRead flag is a third piece of shared
 * state; it is not in the serialized form, so whoever decodes must pass it back in.
 */
package com.galvitor.db.rowcol;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.json.JsonOptions;
import org.ojai.store.DocumentMutation;
import org.ojai.store.MutationOp;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * A document mutation in the rowcol model: a document whose values carry the operation to apply
 * (InsertContext.OpType), serialized like any document, plus the list of operations in the order
 * they were given. A decrement is stored as the increment of the negated value.
 */
public class MutationImpl implements DocumentMutation {
  /**
   * The backing document; every op's tagged value is written into it, and it is the only state
   * getSerialized and asJsonString see.
   */
  private final DBDocumentImpl rec;
  /**
   * Operations in the order addOp received them; iterator and size report this list, not the
   * document.
   */
  private final List<MutationOp> ops = new ArrayList<>();
  /**
   * Set by addOp for APPEND, INCREMENT and MERGE and cleared only by empty, so a later set or
   * delete on the same mutation does not reset it.
   */
  private boolean needsRead;

  /**
   * Starts with an empty document, no ops and needsRead false.
   */
  public MutationImpl() {
    this(new DBDocumentImpl());
  }

  /**
   * Wraps an already decoded document; fromSerializedValue uses this and then fills ops and
   * needsRead itself.
   */
  private MutationImpl(DBDocumentImpl rec) {
    this.rec = rec;
  }

  public DBDocumentImpl getRecord() {
    return rec;
  }

  /**
   * Whether applying the mutation requires reading the row first.
   */
  public boolean needsRead() {
    // True once any append, merge, increment or decrement has been added; a mutation built only
    // from set, setOrReplace and delete calls leaves it false.
    return needsRead;
  }

  /**
   * Sets the op code and time flags on what shallowCopy returns rather than on the passed value,
   * writes that into rec, then records an op that carries the same tagged kv as its value.
   */
  private DocumentMutation addOp(InsertContext.OpType opType, FieldPath field, KeyValue value) {
    KeyValue kv = value.shallowCopy();
    // The ordinal is what collectOps reads back after decoding, so the order of the
    // InsertContext.OpType constants is part of the stored form.
    kv.opType = (byte) opType.ordinal();
    switch (opType) {
      // DELETE sets the update and delete time flags but not create.
      case DELETE:
        TimeDescriptor.setUpdateTimeValid(kv);
        TimeDescriptor.setDeleteTimeValid(kv);
        break;
      // SET_OR_REPLACE is the only case that sets all three time flags.
      case SET_OR_REPLACE:
        TimeDescriptor.setCreateTimeValid(kv);
        TimeDescriptor.setUpdateTimeValid(kv);
        TimeDescriptor.setDeleteTimeValid(kv);
        break;
      // Every other op, including SET, APPEND, MERGE and INCREMENT, sets create and update but not
      // delete.
      default:
        TimeDescriptor.setCreateTimeValid(kv);
        TimeDescriptor.setUpdateTimeValid(kv);
        break;
    }
    // ops keeps each call even when two calls name the same path, while the document holds
    // whatever setKeyValue leaves at that path; after a round trip through fromSerializedValue the
    // ops come from the document alone.
    rec.setKeyValue(field, kv);
    MutationOp op = new MutationOp();
    op.setType(toOpType(opType));
    op.setFieldPath(field);
    // A delete carries no value in its MutationOp, although rec still holds the tagged null that
    // delete built.
    op.setOpValue(opType == InsertContext.OpType.DELETE ? null : kv);
    ops.add(op);
    // Decrements arrive here as INCREMENT, so they set the flag as well.
    if (opType == InsertContext.OpType.APPEND || opType == InsertContext.OpType.INCREMENT
        || opType == InsertContext.OpType.MERGE) {
      needsRead = true;
    }
    return this;
  }

  /**
   * Maps the internal code to the OJAI type; SET and any code without its own case, NONE included,
   * fall through to SET.
   */
  private static MutationOp.Type toOpType(InsertContext.OpType t) {
    switch (t) {
      case SET_OR_REPLACE:
        return MutationOp.Type.SET_OR_REPLACE;
      case DELETE:
        return MutationOp.Type.DELETE;
      case INCREMENT:
        return MutationOp.Type.INCREMENT;
      case APPEND:
        return MutationOp.Type.APPEND;
      case MERGE:
        return MutationOp.Type.MERGE;
      default:
        return MutationOp.Type.SET;
    }
  }

  /**
   * The mutation in the rowcol format.
   */
  public ByteBuffer getSerialized() {
    // A fresh writer and SerializationContext on each call, so repeated calls do not share state;
    // neither the op list nor needsRead is written.
    ByteWriter w = new ByteWriter();
    rec.serializeToRowCol(w, new SerializationContext());
    return w.getByteBuffer();
  }

  /**
   * Reverse of getSerialized: input is decoded as the single default column family with the
   * default family and name maps, and needsRead must be supplied because the bytes do not hold it.
   */
  public static DocumentMutation fromSerializedValue(ByteBuffer input, boolean needsRead) {
    DBDocumentImpl doc = new DBDocumentImpl();
    SerializationContext ctx = new SerializationContext();
    ctx.decode(java.util.Collections.singletonMap(com.galvitor.db.impl.Constants.DEFAULT_FAMILY_ID, input), com.galvitor.db.impl.Constants.DEFAULT_FAMILY_MAP,
        com.galvitor.db.impl.Constants.DEFAULT_NAME_MAP, null, doc);
    MutationImpl m = new MutationImpl(doc);
    // Ops are rebuilt from the decoded document starting at the empty root path; their order
    // follows the document map's iteration, not the order of the original calls.
    m.collectOps(doc, FieldPath.EMPTY);
    m.needsRead = needsRead;
    return m;
  }

  /**
   * Depth-first walk: a tagged value becomes one op and nothing beneath it is visited; an untagged
   * nested DBDocumentImpl is searched further; untagged values of any other kind are skipped.
   */
  private void collectOps(DBDocumentImpl d, FieldPath path) {
    for (Map.Entry<String, KeyValue> e : d.map.entrySet()) {
      // A top-level name is wrapped in backticks so FieldPath.parseFrom reads it as one quoted
      // segment, keeping a name such as a.b as a single field; deeper names are added as children
      // of the parent path directly.
      FieldPath fp = path.equals(FieldPath.EMPTY) ? FieldPath.parseFrom("`" + e.getKey() + "`")
          : path.cloneWithNewChild(e.getKey());
      KeyValue kv = e.getValue();
      // Untagged entries only lead the walk toward ops, e.g. if a holds an untagged map whose
      // entry b is tagged INCREMENT, exactly one op results, with path a.b.
      if (kv.opType != InsertContext.OpType.NONE.ordinal()) {
        MutationOp op = new MutationOp();
        InsertContext.OpType t = InsertContext.OpType.valueOf(kv.opType);
        op.setType(toOpType(t));
        op.setFieldPath(fp);
        // Same rule as addOp: a delete gets a null op value.
        op.setOpValue(t == InsertContext.OpType.DELETE ? null : kv);
        ops.add(op);
      } else if (kv instanceof DBDocumentImpl) {
        collectOps((DBDocumentImpl) kv, fp);
      }
    }
  }

  @Override
  public Iterator<MutationOp> iterator() {
    // Iterates the live list, in call order for a built mutation.
    return ops.iterator();
  }

  @Override
  public int size() {
    // Counts calls, so two sets on one path count as two.
    return ops.size();
  }

  @Override
  public DocumentMutation empty() {
    // Clears the document, the op list and needsRead together so the three stay in step.
    rec.empty();
    ops.clear();
    needsRead = false;
    return this;
  }

  @Override
  public String asJsonString() {
    // Shows the backing document's values, not the op list or the op types.
    return rec.asJsonString();
  }

  @Override
  public String asJsonString(JsonOptions options) {
    return rec.asJsonString(options);
  }

  @Override
  public String toString() {
    // Same JSON as asJsonString, so it shows the document's values rather than the ops.
    return asJsonString();
  }

  @Override
  public DocumentMutation setNull(String field) {
    // Each String overload parses the path with FieldPath.parseFrom and forwards to its FieldPath
    // overload, so dots and backticks in the string follow OJAI path syntax.
    return setNull(FieldPath.parseFrom(field));
  }

  @Override
  public DocumentMutation setNull(FieldPath field) {
    // The null is tagged SET, so collectOps turns it into an op after decoding, like any other
    // set.
    return addOp(InsertContext.OpType.SET, field, DBValueBuilderImpl.KeyValueBuilder.initFromNull());
  }

  @Override
  public DocumentMutation set(String field, Value v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation set(FieldPath field, Value v0) {
    // The Value, primitive, temporal, buffer, list, map and document set overloads below differ
    // only in which DBValueBuilderImpl factory builds the KeyValue.
    return addOp(InsertContext.OpType.SET, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation set(String field, boolean v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation set(FieldPath field, boolean v0) {
    return addOp(InsertContext.OpType.SET, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation set(String field, byte v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation set(FieldPath field, byte v0) {
    return addOp(InsertContext.OpType.SET, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation set(String field, short v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation set(FieldPath field, short v0) {
    return addOp(InsertContext.OpType.SET, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation set(String field, int v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation set(FieldPath field, int v0) {
    return addOp(InsertContext.OpType.SET, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation set(String field, long v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation set(FieldPath field, long v0) {
    return addOp(InsertContext.OpType.SET, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation set(String field, float v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation set(FieldPath field, float v0) {
    return addOp(InsertContext.OpType.SET, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation set(String field, double v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation set(FieldPath field, double v0) {
    return addOp(InsertContext.OpType.SET, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation set(String field, String v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation set(FieldPath field, String v0) {
    return addOp(InsertContext.OpType.SET, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation set(String field, BigDecimal v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation set(FieldPath field, BigDecimal v0) {
    return addOp(InsertContext.OpType.SET, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation set(String field, ODate v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation set(FieldPath field, ODate v0) {
    return addOp(InsertContext.OpType.SET, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation set(String field, OTime v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation set(FieldPath field, OTime v0) {
    return addOp(InsertContext.OpType.SET, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation set(String field, OTimestamp v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation set(FieldPath field, OTimestamp v0) {
    return addOp(InsertContext.OpType.SET, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation set(String field, OInterval v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation set(FieldPath field, OInterval v0) {
    return addOp(InsertContext.OpType.SET, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation set(String field, ByteBuffer v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation set(FieldPath field, ByteBuffer v0) {
    return addOp(InsertContext.OpType.SET, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation set(String field, List<? extends Object> v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation set(FieldPath field, List<? extends Object> v0) {
    // The whole list is stored as one tagged value, so it yields a single op.
    return addOp(InsertContext.OpType.SET, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation set(String field, Map<String, ? extends Object> v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation set(FieldPath field, Map<String, ? extends Object> v0) {
    // A map is likewise one tagged value and one op; collectOps stops at a tagged value and never
    // turns its entries into ops of their own.
    return addOp(InsertContext.OpType.SET, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation set(String field, Document v0) {
    return set(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation set(FieldPath field, Document v0) {
    return addOp(InsertContext.OpType.SET, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation setOrReplaceNull(String field) {
    return setOrReplaceNull(FieldPath.parseFrom(field));
  }

  @Override
  public DocumentMutation setOrReplaceNull(FieldPath field) {
    // Same as setNull but tagged SET_OR_REPLACE, which also sets the delete time flag.
    return addOp(InsertContext.OpType.SET_OR_REPLACE, field, DBValueBuilderImpl.KeyValueBuilder.initFromNull());
  }

  @Override
  public DocumentMutation setOrReplace(String field, Value v0) {
    return setOrReplace(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation setOrReplace(FieldPath field, Value v0) {
    // The setOrReplace overloads mirror set and differ only in the op code and the extra delete
    // time flag that addOp sets for it.
    return addOp(InsertContext.OpType.SET_OR_REPLACE, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation setOrReplace(String field, boolean v0) {
    return setOrReplace(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation setOrReplace(FieldPath field, boolean v0) {
    return addOp(InsertContext.OpType.SET_OR_REPLACE, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation setOrReplace(String field, byte v0) {
    return setOrReplace(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation setOrReplace(FieldPath field, byte v0) {
    return addOp(InsertContext.OpType.SET_OR_REPLACE, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation setOrReplace(String field, short v0) {
    return setOrReplace(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation setOrReplace(FieldPath field, short v0) {
    return addOp(InsertContext.OpType.SET_OR_REPLACE, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation setOrReplace(String field, int v0) {
    return setOrReplace(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation setOrReplace(FieldPath field, int v0) {
    return addOp(InsertContext.OpType.SET_OR_REPLACE, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation setOrReplace(String field, long v0) {
    return setOrReplace(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation setOrReplace(FieldPath field, long v0) {
    return addOp(InsertContext.OpType.SET_OR_REPLACE, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation setOrReplace(String field, float v0) {
    return setOrReplace(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation setOrReplace(FieldPath field, float v0) {
    return addOp(InsertContext.OpType.SET_OR_REPLACE, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation setOrReplace(String field, double v0) {
    return setOrReplace(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation setOrReplace(FieldPath field, double v0) {
    return addOp(InsertContext.OpType.SET_OR_REPLACE, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation setOrReplace(String field, String v0) {
    return setOrReplace(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation setOrReplace(FieldPath field, String v0) {
    return addOp(InsertContext.OpType.SET_OR_REPLACE, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation setOrReplace(String field, BigDecimal v0) {
    return setOrReplace(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation setOrReplace(FieldPath field, BigDecimal v0) {
    return addOp(InsertContext.OpType.SET_OR_REPLACE, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation setOrReplace(String field, ODate v0) {
    return setOrReplace(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation setOrReplace(FieldPath field, ODate v0) {
    return addOp(InsertContext.OpType.SET_OR_REPLACE, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation setOrReplace(String field, OTime v0) {
    return setOrReplace(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation setOrReplace(FieldPath field, OTime v0) {
    return addOp(InsertContext.OpType.SET_OR_REPLACE, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation setOrReplace(String field, OTimestamp v0) {
    return setOrReplace(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation setOrReplace(FieldPath field, OTimestamp v0) {
    return addOp(InsertContext.OpType.SET_OR_REPLACE, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation setOrReplace(String field, OInterval v0) {
    return setOrReplace(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation setOrReplace(FieldPath field, OInterval v0) {
    return addOp(InsertContext.OpType.SET_OR_REPLACE, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation setOrReplace(String field, ByteBuffer v0) {
    return setOrReplace(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation setOrReplace(FieldPath field, ByteBuffer v0) {
    return addOp(InsertContext.OpType.SET_OR_REPLACE, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation setOrReplace(String field, List<? extends Object> v0) {
    return setOrReplace(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation setOrReplace(FieldPath field, List<? extends Object> v0) {
    return addOp(InsertContext.OpType.SET_OR_REPLACE, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation setOrReplace(String field, Map<String, ? extends Object> v0) {
    return setOrReplace(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation setOrReplace(FieldPath field, Map<String, ? extends Object> v0) {
    return addOp(InsertContext.OpType.SET_OR_REPLACE, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation setOrReplace(String field, Document v0) {
    return setOrReplace(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation setOrReplace(FieldPath field, Document v0) {
    return addOp(InsertContext.OpType.SET_OR_REPLACE, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation append(String field, List<? extends Object> v0) {
    return append(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation append(FieldPath field, List<? extends Object> v0) {
    // Every append overload sets needsRead through addOp.
    return addOp(InsertContext.OpType.APPEND, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation append(String field, String v0) {
    return append(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation append(FieldPath field, String v0) {
    return addOp(InsertContext.OpType.APPEND, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation append(String field, byte[] v0, int v1, int v2) {
    return append(FieldPath.parseFrom(field), v0, v1, v2);
  }

  @Override
  public DocumentMutation append(FieldPath field, byte[] v0, int v1, int v2) {
    // The array, offset and length all go to the builder, which decides how much of the array the
    // value takes.
    return addOp(InsertContext.OpType.APPEND, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0, v1, v2));
  }

  @Override
  public DocumentMutation append(String field, byte[] v0) {
    return append(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation append(FieldPath field, byte[] v0) {
    return addOp(InsertContext.OpType.APPEND, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation append(String field, ByteBuffer v0) {
    return append(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation append(FieldPath field, ByteBuffer v0) {
    return addOp(InsertContext.OpType.APPEND, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation merge(String field, Document v0) {
    return merge(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation merge(FieldPath field, Document v0) {
    // Merge also sets needsRead; the document is stored as one tagged value, so it is one op, not
    // one per field.
    return addOp(InsertContext.OpType.MERGE, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation merge(String field, Map<String, Object> v0) {
    return merge(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation merge(FieldPath field, Map<String, Object> v0) {
    return addOp(InsertContext.OpType.MERGE, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation increment(FieldPath field, byte v0) {
    // Every increment overload sets needsRead through addOp.
    return addOp(InsertContext.OpType.INCREMENT, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation increment(String field, byte v0) {
    return increment(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation increment(FieldPath field, short v0) {
    return addOp(InsertContext.OpType.INCREMENT, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation increment(String field, short v0) {
    return increment(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation increment(String field, int v0) {
    return increment(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation increment(FieldPath field, int v0) {
    return addOp(InsertContext.OpType.INCREMENT, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation increment(FieldPath field, long v0) {
    return addOp(InsertContext.OpType.INCREMENT, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation increment(String field, long v0) {
    return increment(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation increment(String field, float v0) {
    return increment(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation increment(FieldPath field, float v0) {
    return addOp(InsertContext.OpType.INCREMENT, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation increment(String field, double v0) {
    return increment(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation increment(FieldPath field, double v0) {
    return addOp(InsertContext.OpType.INCREMENT, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation increment(String field, BigDecimal v0) {
    return increment(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation increment(FieldPath field, BigDecimal v0) {
    return addOp(InsertContext.OpType.INCREMENT, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0));
  }

  @Override
  public DocumentMutation decrement(FieldPath field, byte v0) {
    // Decrement is stored as INCREMENT with the amount negated first, e.g. decrement by 3 stores
    // an increment of -3, so a decoded mutation reports INCREMENT ops and never a decrement; the
    // cast keeps the byte type instead of widening to int.
    return addOp(InsertContext.OpType.INCREMENT, field, DBValueBuilderImpl.KeyValueBuilder.initFrom((byte) -v0));
  }

  @Override
  public DocumentMutation decrement(String field, byte v0) {
    return decrement(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation decrement(FieldPath field, short v0) {
    // The short cast likewise keeps -v0 from widening to int.
    return addOp(InsertContext.OpType.INCREMENT, field, DBValueBuilderImpl.KeyValueBuilder.initFrom((short) -v0));
  }

  @Override
  public DocumentMutation decrement(String field, short v0) {
    return decrement(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation decrement(String field, int v0) {
    return decrement(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation decrement(FieldPath field, int v0) {
    // The int, long, float and double overloads need no cast because unary minus keeps their type.
    return addOp(InsertContext.OpType.INCREMENT, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(-v0));
  }

  @Override
  public DocumentMutation decrement(FieldPath field, long v0) {
    return addOp(InsertContext.OpType.INCREMENT, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(-v0));
  }

  @Override
  public DocumentMutation decrement(String field, long v0) {
    return decrement(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation decrement(String field, float v0) {
    return decrement(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation decrement(FieldPath field, float v0) {
    return addOp(InsertContext.OpType.INCREMENT, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(-v0));
  }

  @Override
  public DocumentMutation decrement(String field, double v0) {
    return decrement(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation decrement(FieldPath field, double v0) {
    return addOp(InsertContext.OpType.INCREMENT, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(-v0));
  }

  @Override
  public DocumentMutation decrement(String field, BigDecimal v0) {
    return decrement(FieldPath.parseFrom(field), v0);
  }

  @Override
  public DocumentMutation decrement(FieldPath field, BigDecimal v0) {
    // BigDecimal has no unary minus, so negate is used; decrement by 2.5 becomes an increment by
    // -2.5.
    return addOp(InsertContext.OpType.INCREMENT, field, DBValueBuilderImpl.KeyValueBuilder.initFrom(v0.negate()));
  }

  @Override
  public DocumentMutation delete(String field) {
    return delete(FieldPath.parseFrom(field));
  }

  @Override
  public DocumentMutation delete(FieldPath field) {
    // The field still gets a tagged null in the document so the delete survives serialization,
    // while its MutationOp value stays null.
    return addOp(InsertContext.OpType.DELETE, field, DBValueBuilderImpl.KeyValueBuilder.initFromNull());
  }
}
