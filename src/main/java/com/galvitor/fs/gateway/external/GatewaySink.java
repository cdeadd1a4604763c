/*
 * Bridges a replication stream to pluggable external sinks described by YAML config files on the
 * Hadoop file system. Static helpers read a config, resolve the sink class and jar path, load the
 * class through one shared GatewayClassLoader and query a throwaway instance. Each instance holds
 * one connected sink, and OpenStream must run first: it builds the family and JSON path maps, then
 * loads, configures and connects the client and records whether it takes raw results. The Append,
 * Flush and Close methods then forward rows, deletes, flushes and closes to that client, reporting
 * 0 for success and 1 for failure instead of throwing.
 */
package com.galvitor.fs.gateway.external;

import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.ojai.DBDocumentReaderBase;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.fs.hbase.ResultConverter;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.ParsedRow;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Result;
import org.ojai.Document;
import org.ojai.DocumentReader;
import org.ojai.FieldPath;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class GatewaySink {
  final static Log LOG = LogFactory.getLog(GatewaySink.class);
  static Configuration conf;
  static FileSystem fs;
  static GatewayClassLoader cloader;
  static final String EXT_ELASTICSEARCH = ".es";

  static {
    // Runs once when the class loads, so the shared loader and file system exist before any static
    // helper or stream uses them.
    init();
  }

  /**
   * Failures are only logged and leave the static fields as they were; calling this again replaces
   * the loader and with it the loader's cache.
   */
  public static void init() {
    try{
      conf = new Configuration();
      fs = FileSystem.get(conf);
      Class<?> cls = GatewaySink.class;
      ClassLoader parentClassLoader = cls.getClassLoader();
      cloader = new GatewayClassLoader(parentClassLoader);
	    cloader.setLocalPath("/opt/mapr/lib/external");
    }catch(Exception e) {
      LOG.error("Error loading the gatewaySink Class");
      LOG.error(e);
    }
  }

  /**
   * SafeConstructor limits parsing to standard YAML types, and the top-level node must be a
   * mapping or the cast fails.
   */
  private static Map getReplicaConfMap(String dstPath)
    throws IOException {

    try (InputStream sinkConfStream = fs.open(new Path(dstPath))) {
      return (Map) new Yaml(new SafeConstructor()).load(sinkConfStream);
    }
  }

  /**
   * An explicit sink.class.name wins. Without one, a path ending in ".es", such as "replica.es",
   * defaults to ESSink, and any other path returns null.
   */
  private static String getReplicaClassName(String dstPath, Map sinkConfMap) {
    String replicaClassName = null;
    replicaClassName = (String) sinkConfMap.get("sink.class.name");
    if (replicaClassName == null && dstPath.endsWith(EXT_ELASTICSEARCH)) {
      replicaClassName = "com.galvitor.fs.external.es.ESSink";
    }
    return replicaClassName;
  }


  /**
   * Checks both keys before loading, then hands the whole map to a fresh instance for its own
   * validation. newInstance needs the sink class to have an accessible no-argument constructor.
   * Returns the resolved class name.
   */
  public static String verifyDstSanity(String dstPath)
    throws IOException {

    Map replicaConfMap = getReplicaConfMap(dstPath);
    String replicaClassName = getReplicaClassName(dstPath, replicaConfMap);
    String replicaClassPath = (String) replicaConfMap.get("sink.class.path");

    if (replicaClassName == null)  {
      throw new IOException("sink.class.name NOT FOUND in external replica"
        + " config file or unknown file extension");
    }
    if (replicaClassPath == null)  {
      throw new IOException("sink.class.path NOT FOUND in external replica"
        + " config file " + dstPath);
    }

    try {
      Class sinkClass = cloader.loadClass(replicaClassPath, replicaClassName);
      MapRBaseExternalSink temp_client = (MapRBaseExternalSink) sinkClass.newInstance();
      temp_client.verifyConfigMapSanity(replicaConfMap);
    }
    catch(Exception e) {
      // Every load or validation failure becomes an IOException whose message carries the original
      // exception's text but not the exception itself.
      throw new IOException("Can not load the external sink for replica: " +
        dstPath + " Exception: " + e);
    }

    return replicaClassName;
  }

  /**
   * Unlike verifyDstSanity, this does no null checks: a missing sink.class.path fails inside
   * loadClass and surfaces as an IOException here.
   */
  public static String getDestinationName(String dstPath)
    throws IOException {

    Map replicaConfMap = getReplicaConfMap(dstPath);
    String replicaClassName = getReplicaClassName(dstPath, replicaConfMap);
    String replicaClassPath = (String) replicaConfMap.get("sink.class.path");
    String destName = null;

    try {
      Class sinkClass = cloader.loadClass(replicaClassPath, replicaClassName);
      MapRBaseExternalSink temp_client =
        (MapRBaseExternalSink) sinkClass.newInstance();
      destName = temp_client.getDestinationName(replicaConfMap);
    }
    catch(Exception e) {
      throw new IOException("Can not load the external sink for replica: " +
        dstPath + " Exception: " + e);
    }

    return destName;
  }

  /**
   * Same steps as getDestinationName, but asks the sink for its type instead.
   */
  public static String getDestinationType(String dstPath)
    throws IOException {

    Map replicaConfMap = getReplicaConfMap(dstPath);
    String replicaClassName = getReplicaClassName(dstPath, replicaConfMap);
    String replicaClassPath = (String) replicaConfMap.get("sink.class.path");
    String destType = null;

    try {
      Class sinkClass = cloader.loadClass(replicaClassPath, replicaClassName);
      MapRBaseExternalSink temp_client =
        (MapRBaseExternalSink) sinkClass.newInstance();
      destType = temp_client.getDestinationType(replicaConfMap);
    }
    catch(Exception e) {
      throw new IOException("Can not load the external sink for replica: " +
        dstPath + " Exception: " + e);
    }

    return destType;
  }

  private MapRBaseExternalSink client = null;
  private String sinkConfigFile = null;
  /**
   * Family id to family name; built by OpenStream only when family ids are given, and null
   * otherwise.
   */
  private Map<Integer, String> familyIdMap;
  /**
   * JSON field path to family id, filled only for entries whose JSON path is non-null.
   */
  private Map<FieldPath, Integer> jsonPathMap;
  /**
   * True when the client implements MapRImplExternalSink and asks for raw results, so binary rows
   * skip conversion to an HBase Result.
   */
  private boolean maprClient = false;
  private boolean isJson = false;

  public int OpenStream(String sConfigFile) {
    return OpenStream(sConfigFile, null, null, null, null, false);
  }

  public int OpenStream(String sConfigFile, boolean isJson) {
    return OpenStream(sConfigFile, null, null, null, null, isJson);
  }

  public int OpenStream(String sConfigFile,
      String gatewayConfigFile, int[] familyIds, String[] familyNames) {
    return OpenStream(sConfigFile,
      gatewayConfigFile, familyIds, familyNames, null, false);
  }

  /**
   * familyNames and jsonPaths are read at the same index as familyIds, so they must be at least as
   * long. For example, ids {1, 2}, names {"default", "cf"} and paths {null, "a.b"} give a family
   * map {1=default, 2=cf} and a path map {a.b=2}.
   */
  public int OpenStream(String sConfigFile,
      String gatewayConfigFile, int[] familyIds, String[] familyNames,
      String[] jsonPaths, boolean isJson)
  {
    // These fields are set before loading, so they keep their values even when this call returns
    // 1.
    sinkConfigFile = sConfigFile;
    LOG.info(">OpenStream for(" + (isJson ? "json" : "binary") + ") " + sinkConfigFile);
    this.isJson = isJson;
    if (familyIds != null) {
      familyIdMap = new HashMap<Integer, String>();
      jsonPathMap = new HashMap<FieldPath, Integer>();
      for (int i = 0; i < familyIds.length; i++) {
        familyIdMap.put(familyIds[i], familyNames[i]);
        if (jsonPaths != null && jsonPaths[i] != null) {
          jsonPathMap.put(FieldPath.parseFrom(jsonPaths[i]), familyIds[i]);
        }
      }
    }
    try {
      Map sinkConfMap = getReplicaConfMap(sinkConfigFile);
      String sinkJarPath = (String)sinkConfMap.get("sink.class.path");
      String sinkClassName = (String)sinkConfMap.get("sink.class.name");

      //Default to ESSink
      if (sinkClassName == null) {
        // Unlike getReplicaClassName, this default applies whatever the file's extension.
        sinkClassName = "com.galvitor.fs.external.es.ESSink";
      }

      Class sinkClass = cloader.loadClass(sinkJarPath, sinkClassName);
      client = (MapRBaseExternalSink) sinkClass.newInstance();
      // The gateway config is loaded before connect, so the sink already has it when connecting.
      if (gatewayConfigFile != null) {
        client.loadConfig(gatewayConfigFile);
      }
      // Sinks of the implementation type receive the family map along with the config file; all
      // others get only the file.
      if (client instanceof MapRImplExternalSink) {
        ((MapRImplExternalSink)client).connect(sinkConfigFile, familyIdMap);
      } else {
        client.connect(sinkConfigFile);
      }
      if (client instanceof MapRImplExternalSink && ((MapRImplExternalSink) client).useMapRResult()) {
        maprClient = true;
      }
    } catch (Exception e) {
      // Any failure returns 1, and client may by then hold an instance that was never connected.
      LOG.error("<OpenStream returning with error for " + sinkConfigFile);
      LOG.error(e);
      return 1;
    }
    LOG.debug("<OpenStream for " + sinkConfigFile);
    return 0;
  }

  synchronized void printMapRResult(MapRResult result) {

    LOG.info(String.format("buf size %d, key size %d, is_delete %b",
	    result.getBufSize(),
	    result.getKeyLength(),
	    result.getIsDelete()));

    LOG.info("Family offsets: " + Arrays.toString(result.familyOffsets));
    LOG.info("Column offsets: " + Arrays.toString(result.getColumnOffsets()));
    LOG.info("Column lengths: " + Arrays.toString(result.getColumnLengths()));
    LOG.info("Value offsets: " + Arrays.toString(result.getValueOffsets()));
    LOG.info("Value lengths: " + Arrays.toString(result.getValueLengths()));
    LOG.info("Col delete: " + Arrays.toString(result.getIsColDelete()));
    LOG.info("Col delete exact: " + Arrays.toString(result.getIsColDeleteExact()));
    LOG.info("Timestamps: " + Arrays.toString(result.getTimeStamps()));
    LOG.info("CF Ids: " + Arrays.toString(result.getCfids()));
    LOG.info("Cells per family: " + Arrays.toString(result.getCellsPerFamily()));
    LOG.info("versions: " + Arrays.toString(result.versions()));
  }

  /**
   * The row key is the first keyLength bytes of the buffer, read as UTF-8. Column offsets and
   * lengths are indexed per column, while delete flags are indexed per cell, so cellPos moves by
   * each column's version count: with versions {2, 1}, the second column's flags are read at cell
   * 2.
   */
  private void AppendDeleteColumn(MapRResult result) throws IOException {
    byte[] key = new byte[result.keyLength];
    System.arraycopy(result.bufBytes, 0, key, 0, result.keyLength);
    String keyStr = new String(key, "UTF-8");

    int cellPos = 0;
    int colPos = 0;
    for (int famPos = 0; famPos < result.cfIds.length; famPos++) {
      String fam = familyIdMap.get(result.cfIds[famPos]);
      for (int c = 0; c < result.cellsPerFamily[famPos]; c++) {
	byte[] column = new byte[result.getColumnLengths()[colPos]];
	System.arraycopy(result.bufBytes, result.getColumnOffsets()[colPos],
			 column, 0, result.getColumnLengths()[colPos]);
	// A column offset of zero is taken as a delete of the whole family.
	if (result.getColumnOffsets()[colPos] == 0) {
	  client.deleteColumnFamily(keyStr, fam);
	} else if (result.getIsColDelete()[cellPos] == 1 || result.getIsColDeleteExact()[cellPos] == 1) {
          client.deleteColumn(keyStr, fam, new String(column, "UTF-8"));
        }
        cellPos += result.versions()[colPos];
        colPos++;
      }
    }
  }

  /**
   * JSON streams go to AppendStreamJson, which does not flush. On this path, full-row deletes are
   * not forwarded and the first failing row stops the loop. The flush still runs, and the result
   * is 1 if either step failed.
   */
  public int AppendStream(MapRResult[] results){

    int res = 0;
    LOG.debug(">AppendStream for " + sinkConfigFile + " nRows:" + results.length);
    if (isJson) {
      return AppendStreamJson(results);
    }
    try{
      // One ParsedRow is reused as scratch space for decoding every row.
      ParsedRow prow = new ParsedRow();
      for (MapRResult result : results) {
        result.DecodeByteBuf(prow);
        byte[] key = new byte[result.keyLength];
        System.arraycopy(result.bufBytes, 0, key, 0, result.keyLength);
      	if (!result.getIsDelete()) {
          if (maprClient) {
            ((MapRImplExternalSink) client).update(result);
          } else {
            ((MapRExternalSink) client).update(ResultConverter.toHBaseResult(result, null, familyIdMap));
          }
      	}
      }
    }catch(Exception e) {
      LOG.error("<AppendStream returning with error: " + e.getMessage() +
        " for " + sinkConfigFile);
      LOG.error(e);
      res = 1;
    }
    try {
      client.flush();
    }
    catch(Exception e) {
      LOG.error("AppendStream flush exception: " + e.getMessage() +
          " for " + sinkConfigFile);
      LOG.error(e);
      res = 1;
    }
    LOG.debug("<AppendStream for " + sinkConfigFile + " nRows:" + results.length);
    return res;
  }

  /**
   * Reads each buffer from its current position for its full capacity. A buffer with a non-zero
   * position, or a limit below capacity, throws, and reading leaves the position at the end.
   */
  void printByteBuffers(Map<Integer, ByteBuffer> bufMap) {
    for (Map.Entry<Integer, ByteBuffer> entry : bufMap.entrySet()) {
      byte[] bytes = new byte[entry.getValue().capacity()];
      entry.getValue().get(bytes);
      LOG.error("Buffer " + entry.getKey() + ": " + DatatypeConverter.printHexBinary(bytes));
    }
  }

  /**
   * Joins the components with dots, so [a, b, c] gives "a.b.c" and an empty list gives an empty
   * string.
   */
  String buildFieldString(List<String> components) {
    StringBuilder builder = new StringBuilder();
    for (String component : components) {
      if (builder.length() > 0) {
        builder.append(".");
      }
      builder.append(component);
    }
    return builder.toString();
  }

  /**
   * Walks the document's events, keeping the dotted path of the current field on fieldStack and
   * collecting the paths of fields flagged as deleted. Array contents are skipped; only nested
   * array starts and ends are seen, to track depth. skipPop is true when the top of the stack is
   * an enclosing map rather than a previous sibling, so the next field pushes instead of
   * replacing. For a:{x:1, y:2} followed by b:3, the stack goes [a], [a, x], [a, y], then [a]
   * after END_MAP, then [b].
   */
  void AppendFieldDeletes(DBDocumentImpl result) throws MapRExternalSinkException {
    DBDocumentReaderBase reader = (DBDocumentReaderBase) result.asReader();
    LinkedList<String> fieldStack = new LinkedList<String>();
    List<String> deleteFields = new LinkedList<String>();
    DocumentReader.EventType event;
    int arrayLevel = 0;
    boolean skipPop = true;
    while ((event = reader.next()) != null) {
      if (arrayLevel > 0
        && (event != DocumentReader.EventType.END_ARRAY
        && event != DocumentReader.EventType.START_ARRAY)) {
        continue;
      }
      switch (event) {
        case START_MAP:
          // A map field names itself on its START_MAP: it takes its sibling's place on the stack.
          if (reader.inMap() && reader.getFieldName() != null) {
            if (!skipPop && fieldStack.size() != 0) {
              fieldStack.removeLast();
            }
            fieldStack.addLast(reader.getFieldName());
            if (reader.getControlInfo().isDelete()) {
              deleteFields.add(buildFieldString(fieldStack));
            }
          }
          skipPop = true;
          continue;
        case END_MAP:
          // Removes the map's last child, leaving the map's own name on top for the next sibling
          // to replace. For an empty map, the map's own name is removed here and skipPop stays
          // true.
          fieldStack.removeLast();
          continue;
        case START_ARRAY:
          arrayLevel++;
          continue;
        case END_ARRAY:
          arrayLevel--;
          continue;
        default:
          if (reader.inMap() && reader.getFieldName() != null) {
            // A leaf replaces the previous sibling on the stack unless skipPop is set; an "_id"
            // field arriving on an empty stack is also pushed without popping.
            if (!skipPop && (fieldStack.size() != 0 || reader.getFieldName().compareTo("_id") != 0)) {
              fieldStack.removeLast();
            }
            skipPop = false;
            fieldStack.addLast(reader.getFieldName());
            if (reader.getControlInfo().isDelete()) {
              deleteFields.add(buildFieldString(fieldStack));
            }
          }
          continue;
      }
    }
    // Perform field delete
    if (deleteFields.size() > 0) {
      // Fall back to per-field deletes when the sink doesn't support deleteFields
      try {
        // All collected paths are sent as dotted text, keyed by the document id.
        client.deleteFields(result.getIdAsString(), deleteFields);
      } catch (UnsupportedOperationException e) {
        for (String field : deleteFields) {
          client.deleteColumnFamily(result.getIdAsString(), field);
        }
      }
    }
  }

  /**
   * Full-row deletes send the id decoded from the key. Other rows need a key and a non-empty JSON
   * path map, which exists only if OpenStream was given JSON paths. Each row's field deletes are
   * sent before its update. The first failure returns 1 and leaves later rows unsent, and no flush
   * happens here.
   */
  public int AppendStreamJson(MapRResult[] results) {

    try {
      LOG.info("Appending " + results.length + " JSON rows for " + sinkConfigFile);
      for (MapRResult result : results) {
        if (result.getIsDelete()) {
          String key = IdCodec.decodeString(result.getKey());
          client.delete(key);
        } else {
          ByteBuffer rowKey = result.getKey();
          Map<Integer, ByteBuffer> bufMap = result.getJsonByteBufs();
          if (rowKey == null) {
            throw new IOException("No row key found");
          }
          if (jsonPathMap == null || jsonPathMap.size() == 0) {
            throw new IOException("Missing JSON path map");
          }
          // Rebuilds a document from the per-family buffers, using the path and family maps set by
          // OpenStream.
          DBDocumentImpl jsonResult =
            RowcolCodec.decode(bufMap, jsonPathMap, familyIdMap, rowKey, false, false, false, true, null, null);
          jsonResult.size();
          // field deletes
          AppendFieldDeletes(jsonResult);
          ((MapRJsonExternalSink)client).update(jsonResult);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      LOG.error("<AppendStreamJson returning with error: " + e.getMessage() +
        " for " + sinkConfigFile);
      LOG.error(e);
      return 1;
    }
    LOG.error("<AppendStreamJson for " + sinkConfigFile + " nRows:" + results.length);
    return 0;
  }

  /**
   * Passes the row straight to the client without flushing. A client that is not a
   * MapRExternalSink, or no client at all, ends in the catch and returns 1.
   */
  public int AppendStream(Result result){

    try{
      ((MapRExternalSink)client).update(result);
    }catch(Exception e) {
      LOG.error("AppendStream failed: "+e.getMessage());
      LOG.error(e);
      return 1;
    }
    return 0;
  }

  /**
   * The Document counterpart of the Result overload, for JSON sinks.
   */
  public int AppendStream(Document result){

    try{
      result.toString();
      ((MapRJsonExternalSink)client).update(result);
    }catch(Exception e) {
      LOG.error("AppendStream failed: "+e.getMessage());
      return 1;
    }
    return 0;
  }

  /**
   * Unlike the Append methods, failures here reach the caller, including a ClassCastException when
   * the client is of the other kind.
   */
  public boolean CompareStream(Result result) throws IOException {
    return ((MapRExternalSink)client).compare(result);
  }

  public boolean CompareStream(Document result) throws IOException {
    return ((MapRJsonExternalSink)client).compare(result);
  }

  /**
   * Returns 1 on any failure, including the NullPointerException raised when no client was ever
   * created.
   */
  public int FlushStream() {
    LOG.debug(">FlushStream for " + sinkConfigFile);
    try {
      client.flush();
    } catch(Exception e) {
      LOG.error("<FlushStream failed: " + e.getMessage() +
        " for " + sinkConfigFile);
      LOG.error(e);
      return 1;
    }
    LOG.debug("<FlushStream for " + sinkConfigFile);
    return 0;
  }

  /**
   * Reports failure as 1 in the same way as FlushStream.
   */
  public int CloseStream() {
    LOG.debug(">CloseStream for " + sinkConfigFile);
    try {
      client.close();
    } catch(Exception e) {
      LOG.error("<CloseStream failed: " + e.getMessage() +
        " for " + sinkConfigFile);
      LOG.error(e);
      return 1;
    }
    LOG.debug("<CloseStream for " + sinkConfigFile);
    return 0;
  }

}
