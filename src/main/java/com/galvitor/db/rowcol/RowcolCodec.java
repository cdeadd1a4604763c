/*
 * Converts OJAI documents to per-family serialized byte buffers and rebuilds documents from such
 * buffers. encode reuses a document's cached buffers when it can, re-keying them to the target
 * family ids, and otherwise serializes the whole record through SerializationContext. The decode
 * variants build a DBDocumentImpl from a family-id-to-buffer map: they either decode the fields at
 * once or pass the buffers to the document through setSerializedJson. decodeIndexData rebuilds a
 * document from an index row. It takes the id from the primary-table row key inside the index key,
 * the covered fields from the buffers and the indexed values from the key components.
 */
package com.galvitor.db.rowcol;

import com.galvitor.db.impl.Constants;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBIndexImpl;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyComponent;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyDecoder;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RowcolCodec {
  static Logger logger = LoggerFactory.getLogger(RowcolCodec.class);

  /**
   * Returns the same instance when it is already a DBDocumentImpl; otherwise it converts it
   * through KeyValueBuilder.initFrom and casts the result.
   */
  public static DBDocumentImpl getDBDocument(Document r) {
    if (r instanceof DBDocumentImpl) {
      return (DBDocumentImpl) r;
    }
    return (DBDocumentImpl) DBValueBuilderImpl.KeyValueBuilder.initFrom(r);
  }

  /**
   * Re-keys the document's cached buffers from its old family ids to the ids in newJsonPathMap.
   * With old {a:1, b:2} and new {a:1, b:3}, fidMap becomes {1→1, 2→3} and the buffer under 2 moves
   * to 3. Returns null when there is no cache, or when a cached buffer's family has no id in the
   * new map; null tells encode to reserialize.
   */
  private static Map<Integer, ByteBuffer> getUpdatedCachedBufferMap(Map<FieldPath, Integer> newJsonPathMap,
          DBDocumentImpl origRec) {
    if (origRec.cachedBuffer == null) {
      return null;
    }
    Map<FieldPath, Integer> origJsonPathMap = origRec.cachedBuffer.jsonPathMap;
    Map<Integer, ByteBuffer> origCachedBufferMap = origRec.cachedBuffer.map;

    // A null target map means the cached ids are kept as they are.
    if (newJsonPathMap == null)
      return origCachedBufferMap;

    Map<Integer, Integer> fidMap = new HashMap<>();
    boolean jsonPathMapChanged = false;
    for (Map.Entry<FieldPath, Integer> kv : origJsonPathMap.entrySet()) {
       Integer oldInt, newInt;
       oldInt = kv.getValue();
       newInt = newJsonPathMap.get(kv.getKey());
       // A path missing from the new map counts as a change and gets no fidMap entry, so any
       // cached buffer under its old id makes the method return null below.
       if (newInt == null) {
           jsonPathMapChanged = true;
           continue;
       }

       if (oldInt.compareTo(newInt) != 0) {
           jsonPathMapChanged = true;
       }
       fidMap.put(oldInt, newInt);
    }
    // If every path keeps its id, the original map is returned rather than a copy.
    if (jsonPathMapChanged == false) {
        return origCachedBufferMap;
    }
    // LinkedHashMap keeps the cached map's iteration order for the re-keyed buffers.
    Map<Integer, ByteBuffer> newCachedBufferMap = new LinkedHashMap<Integer, ByteBuffer>();
    for (Map.Entry<Integer, ByteBuffer> kv : origCachedBufferMap.entrySet()) {
        Integer oldInt = kv.getKey();
        Integer newInt = fidMap.get(oldInt);
        if (newInt == null) {
            return null;
        }
        ByteBuffer buf = kv.getValue();
        newCachedBufferMap.put(newInt, buf);
    }

    return newCachedBufferMap;
  }

  public static SerializedFamilyInfo[] encode(Document document, Map<FieldPath, Integer> jsonPathMap,
      boolean isBulkLoad, boolean useCached) {
    DBDocumentImpl rec = getDBDocument(document);
    // The cached path is taken only when the caller asks for it and a cache exists. If re-keying
    // fails, control falls through to full serialization.
    if (useCached && rec.cachedBuffer != null) {
      SerializationContext ctx = new SerializationContext();
      Map<Integer, ByteBuffer> cachedBufferMap = getUpdatedCachedBufferMap(jsonPathMap, rec);
      if (cachedBufferMap != null) {
        return ctx.getSerializedBuffers(jsonPathMap, cachedBufferMap);
      }
    }
    // When the document reports it needs its DOM structure, the tree is built from the cached
    // buffer first, so serializeFamilies walks real fields.
    if (rec.getNeedDOMStruct()) {
      rec.getDOMFromCachedBuffer();
    }
    // Full-record serialization; row timestamps are stored only for bulk loads.
    SerializationContext ctx = new SerializationContext().setFullRecordOp(true).setStoreRowTS(isBulkLoad);
    return ctx.serializeFamilies(rec, jsonPathMap).getSerializedBuffers();
  }

  public static SerializedFamilyInfo[] encode(Document document, Map<FieldPath, Integer> jsonPathMap) {
    return encode(document, jsonPathMap, false, false);
  }

  /**
   * The default family map is expected to produce exactly one family; the assert checks this only
   * when assertions are enabled.
   */
  public static ByteBuffer encode(Document document) {
    SerializedFamilyInfo[] familyInfo = encode(document, Constants.DEFAULT_FAMILY_MAP, false, false);
    assert familyInfo.length == 1;
    return familyInfo[0].getByteBuffer();
  }

  /**
   * Same as decodeInternal but takes projection paths already parsed as FieldPath.
   */
  public static void decodeInternalWithFieldPath(Map<Integer, ByteBuffer> map,
      Map<FieldPath, Integer> jsonPathMap,
      Map<Integer, String> idToCFNameMap, boolean decodeTimestamp, boolean preserveDeleteFlags,
      DBDocumentImpl outDoc, FieldPath[] paths, Map<String, FieldPath> fieldPathMap) {
    SerializationContext ctx = new SerializationContext();
    // The timestamp flag is passed only when true, so otherwise the context keeps its own default.
    if (decodeTimestamp) {
    ctx.setDecodeTimestamp(decodeTimestamp);
    }
    ctx.setPreserveDeleteTime(preserveDeleteFlags);
    // A null or empty path array leaves projection unset on the context.
    if (paths != null && paths.length > 0) {
      ctx.setProjectedPaths(paths);
    }
    ctx.decode(map, jsonPathMap, idToCFNameMap, fieldPathMap, outDoc);
  }

  public static void decodeInternal(Map<Integer, ByteBuffer> map,
                                    Map<FieldPath, Integer> jsonPathMap,
                                    Map<Integer, String> idToCFNameMap, boolean decodeTimestamp, boolean preserveDeleteFlags,
                                    DBDocumentImpl outDoc, String[] paths, Map<String, FieldPath> fieldPathMap) {
    SerializationContext ctx = new SerializationContext();
    if (decodeTimestamp) {
      ctx.setDecodeTimestamp(decodeTimestamp);
    }
    ctx.setPreserveDeleteTime(preserveDeleteFlags);
    if (paths != null && paths.length > 0) {
      ctx.setProjectedPaths(paths);
    }
    ctx.decode(map, jsonPathMap, idToCFNameMap, fieldPathMap, outDoc);
  }

  public static DBDocumentImpl decode(
      Map<Integer, ByteBuffer> map,
      Map<FieldPath, Integer> jsonPathMap,
      Map<Integer, String> idToCFNameMap) {
    DBDocumentImpl doc = new DBDocumentImpl();
    decodeInternal(map, jsonPathMap, idToCFNameMap, false, false, doc, null, null);
    return doc;
  }

  public static DBDocumentImpl decode(Map<Integer, ByteBuffer> map,
                                      Map<FieldPath, Integer> jsonPathMap,
                                      Map<Integer, String> idToCFNameMap,
                                      ByteBuffer rowKey, boolean excludeId,
                                      boolean cacheEncoded,
                                      boolean decodeTimestamp,
                                      boolean preserveDeleteFlags,
                                      String[] paths,
                                      Map<String, FieldPath> fieldPathMap) {
      // Delegates with insertionOrder set to false.
      return decode(map, jsonPathMap, idToCFNameMap, rowKey, excludeId,
                    cacheEncoded, false, decodeTimestamp,
                    preserveDeleteFlags, paths, fieldPathMap);
  }

  public static DBDocumentImpl decode(Map<Integer, ByteBuffer> map,
                                      Map<FieldPath, Integer> jsonPathMap,
                                      Map<Integer, String> idToCFNameMap,
                                      ByteBuffer rowKeyBuffer, boolean excludeId,
                                      boolean cacheEncoded, boolean insertionOrder,
                                      boolean decodeTimestamp,
                                      boolean preserveDeleteFlags,
                                      String[] paths, Map<String, FieldPath> fieldPathMap) {

    // A non-null row key with no remaining bytes gives a document holding only an empty-string id;
    // the buffers are not read. A null key goes on to IdCodec.decode(null).
    if (rowKeyBuffer != null && !rowKeyBuffer.hasRemaining()) {
      KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom("");
      DBDocumentImpl doc = new DBDocumentImpl();
      doc.setId(kv, excludeId);
      return doc;
    }

    // Without cacheEncoded, the fields are decoded into the document here.
    if (!cacheEncoded) {
      DBDocumentImpl doc = new DBDocumentImpl();
      doc.setId(IdCodec.decode(rowKeyBuffer), excludeId);
      decodeInternal(map, jsonPathMap, idToCFNameMap, decodeTimestamp,
          preserveDeleteFlags, doc, paths, fieldPathMap);
      return doc;
    }
    // With cacheEncoded, the buffers, key and options are handed to the document through
    // setSerializedJson instead of being decoded here.
    DBDocumentImpl r = new DBDocumentImpl();
    r.setSerializedJson(map, jsonPathMap, idToCFNameMap, rowKeyBuffer, excludeId, insertionOrder, decodeTimestamp, preserveDeleteFlags, paths, fieldPathMap);
    return r;
  }

  public static DBDocumentImpl decodeIndexData(Map<Integer, ByteBuffer> map,
                                               Map<FieldPath, Integer> jsonPathMap,
                                               Map<Integer, String> idToCFNameMap,
                                               Map<Integer, FieldPath> fpIdxTofpMap,
                                               ByteBuffer rowKey, boolean excludeId, List<IndexFieldDesc> indexedFields,
                                               boolean insertionOrder, boolean decodeTimestamp, boolean preserveDeleteFlags,
                                               FieldPath[] paths,
                                               MapRDBIndexImpl IndexTable, Map<String, FieldPath> fieldPathMap) {

    // Scratch document for the covered fields; its keys are numeric field indexes, not real paths.
    DBDocumentImpl coveringDoc = new DBDocumentImpl();

    DBDocumentImpl doc = new DBDocumentImpl();
    if (rowKey != null && !rowKey.hasRemaining()) {
      KeyValue kv = DBValueBuilderImpl.KeyValueBuilder.initFrom("");
      doc.setId(kv, excludeId);
    } else {
      // One flag per indexed field tells the decoder which key components were stored in
      // descending order.
      int numComponents = indexedFields.size();

      boolean[] descendingOrder = new boolean[numComponents];
      for (int i = 0; i < numComponents; i++) {
        descendingOrder[i] = indexedFields.get(i).getSortOrder() == IndexFieldDesc.Order.Desc;
      }

      IndexRowKeyDecoder keyDecoder = new IndexRowKeyDecoder(IndexTable.isHashed());
      keyDecoder.init(descendingOrder);
      keyDecoder.setRowKey(Bytes.getBytes(rowKey));

      // The document id comes from the primary-table row key carried inside the index row key, not
      // from the index key itself.
      Value idField = IdCodec.decode(keyDecoder.getPrimaryTableRowKey());
      doc.setId(idField, excludeId);

      // The covered values decode into coveringDoc under keys like "3", which are mapped back to
      // real paths below.
      RowcolCodec.decodeInternalWithFieldPath(map, jsonPathMap, idToCFNameMap, decodeTimestamp, preserveDeleteFlags, coveringDoc, paths, fieldPathMap);

      Set<String> ks = coveringDoc.keySet();
      for(String key : ks) {
        if (key != null && !key.isEmpty()) {
          FieldPath fp = null;
          if (fieldPathMap != null) {
            // fieldPathMap, when given, caches parsed FieldPaths across calls and is filled here
            // on a miss.
            if ((fp = fieldPathMap.get(key)) == null) {
              fieldPathMap.put(key, fp = FieldPath.parseFrom(key));
            }
          } else {
            fp = FieldPath.parseFrom(key);
          }
          // Each key is parsed as an integer and looked up in fpIdxTofpMap. For example, key "3"
          // sets the value at the path fpIdxTofpMap.get(3). A non-numeric key makes
          // Integer.parseInt throw.
          doc.set(fpIdxTofpMap.get(Integer.parseInt(key)), coveringDoc.getValue(fp));
        }
      }

      // fieldItr is advanced once per component so it stays aligned with cIdx.
      Iterator<IndexFieldDesc> fieldItr = indexedFields.iterator();
      for (int cIdx = 0; cIdx < numComponents; ++cIdx) {
        IndexRowKeyComponent encodedFieldValue = keyDecoder.getComponent(cIdx);
        FieldPath fp = null;
        IndexFieldDesc fieldInfo = indexedFields.get(cIdx);
        boolean isUpdateTS = false;
        if (!isUpdateTS) {
          // A functional index field has no stored path, so its value is placed under a path built
          // from its position; component 2 becomes "$2".
          if (fieldInfo.isFunctional()) {
            fp = FieldPath.parseFrom("$"+String.valueOf(cIdx));
            fieldItr.next();
          } else {
            fp = fieldItr.next().getFieldPath();
          }
        } else {
          fieldItr.next();
        }

        // numeric component type codes of the index row key
        switch (encodedFieldValue.getType()) {
          case 4:
            doc.set(fp, encodedFieldValue.getByteArray());
            break;
          case 3:
            doc.set(fp, encodedFieldValue.getBoolean());
            break;
          // This code is resolved further by getOrigType, which picks the numeric getter; any
          // other original code throws.
          case 11:
            switch (encodedFieldValue.getOrigType()) {
              case 5:
                doc.set(fp, encodedFieldValue.getByte());
                break;
              case 6:
                doc.set(fp, encodedFieldValue.getShort());
                break;
              case 7:
                doc.set(fp, encodedFieldValue.getInt());
                break;
              case 8:
                doc.set(fp, encodedFieldValue.getLong());
                break;
              case 9:
                doc.set(fp, encodedFieldValue.getFloat());
                break;
              case 10:
                doc.set(fp, encodedFieldValue.getDouble());
                break;
              default:
                throw new UnsupportedOperationException(
                    encodedFieldValue.getOrigType() + " is not a supported original type for index field.");
            }
            break;
          // The UTF-8 decoding failure is rethrown as an unchecked exception.
          case 1:
            try {
              doc.set(fp, encodedFieldValue.getString());
            } catch (UnsupportedEncodingException e) {
              throw new UnsupportedOperationException("Encoding UTF-8 is not a supported.");
            }
            break;
          // This code sets nothing, so the field is left out of the result.
          case 2:
            break;
          case 12:
            doc.set(fp, encodedFieldValue.getTime());
            break;
          case 13:
            if (!isUpdateTS) {
              doc.set(fp, encodedFieldValue.getTimestamp());
            } else {
              doc.set(Constants.LAST_MODIFIED_TIMESTAMP_FP, encodedFieldValue.getTimestamp());
            }
            break;
          case 14:
            doc.set(fp, encodedFieldValue.getDate());
            break;
          case 15:
            doc.setNull(fp);
            break;
          // The error message goes to a top-level "$ERROR" field. Every message except
          // KEY_IS_TOO_LONG is prefixed with the error's field index, and an unrecognized error id
          // writes nothing.
          case 16:
            String errMsgPrefix = "Indexed field " + encodedFieldValue.getError().idx + ": ";
            switch (encodedFieldValue.getError().id) {
              case -2:
                doc.set("$ERROR", errMsgPrefix+"ARRAYS_ARE_NOT_SUPPORTED");
                break;
              case -1:
                doc.set("$ERROR", errMsgPrefix+"MAPS_ARE_NOT_SUPPORTED");
                break;
              case 2:
                doc.set("$ERROR", errMsgPrefix+"INVALID_CAST");
                break;
              case 1:
                doc.set("$ERROR", "KEY_IS_TOO_LONG");
                break;
              default:
                break;
            }
            // if there is error, we don't need to decode the rest of the fields
            numComponents = 1;
            break;
          // Unknown component codes throw instead of being skipped.
          default:
            throw new UnsupportedOperationException(
                encodedFieldValue.getType() + " is not a supported type for index field.");
        }
      }
    }
    return doc;
  }

  /**
   * Decodes with no row key, the id excluded, no timestamps and delete flags preserved.
   */
  public static Document decode(ByteBuffer input) {
    return decode(input, null, true, false, true);
  }

  public static Document decode(ByteBuffer input, ByteBuffer rowKey,
                                boolean excludeId, boolean decodeTimestamp, boolean preserveDeleteFlags) {
    // The input must be little-endian. An input with no remaining bytes yields null instead of a
    // document.
    assert input.order()==ByteOrder.LITTLE_ENDIAN;
    if (input.position()==input.limit())
      return null;

    Map<Integer, ByteBuffer> map = new HashMap<>();
    // duplicate shares the content but has its own position, so the caller's buffer is not moved.
    // Its byte order is not carried over, so it is set again.
    ByteBuffer cachedBuffer = input.duplicate();
    cachedBuffer.mark();
    cachedBuffer.order(ByteOrder.LITTLE_ENDIAN);

    // The whole buffer is treated as the single default family and decoded with the default family
    // and name maps.
    map.put(Constants.DEFAULT_FAMILY_ID, cachedBuffer);
    DBDocumentImpl doc = new DBDocumentImpl();
    doc.setId(IdCodec.decode(rowKey), excludeId);
    decodeInternal(map, Constants.DEFAULT_FAMILY_MAP,
        Constants.DEFAULT_NAME_MAP, decodeTimestamp, preserveDeleteFlags, doc, null, null);
    return doc;
  }

  /**
   * Delegates entirely to MutationImpl.fromSerializedValue.
   */
  public static DocumentMutation decodeMutation(ByteBuffer input, boolean needsRead) {
    return MutationImpl.fromSerializedValue(input, needsRead);
  }
}
