/*
 * Turns row changes into Elasticsearch requests and checks stored rows against Elasticsearch for
 * verification. It handles two kinds of input: binary-table rows, as an HBase Result or a
 * MapRResult, and OJAI JSON documents. For binary rows, each cell's bytes are decoded by
 * buildJsonFromMapping, using the column type found in the index mapping, and written under a
 * family object. JSON documents are walked event by event by recursive methods. parseMap and
 * parseArray build a full JSON body, while appendMap and appendArray gather array appends for a
 * script, and the reader's ControlInfo flags choose between these paths. init must run before any
 * other call, because it sets the request builder, index, type and mapping that every conversion
 * and comparison reads.
 */
package com.galvitor.fs.external.es;

import com.galvitor.db.ControlInfo;
import com.galvitor.db.ojai.DBDocumentReaderBase;
import com.galvitor.fs.jni.MapRResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.Result;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.support.XContentMapValues;
import org.elasticsearch.script.ScriptService;
import org.ojai.Document;
import org.ojai.DocumentReader;

/**
 * The DefaultESConverter class provides methods for converting between MapR and HBase data structures and Elasticsearch data structures.
 * In order to use a customized converter, the user can extend this class and override some or all of the provided methods.
 */
public class DefaultESConverter implements MapRESConverter, MapRJsonESConverter {
    /**
     * Shared by all instances: conversion failures are logged at error level before being rethrown
     * as IOException, and dropped deletes are logged at debug level.
     */
    public static Log LOG = LogFactory.getLog(DefaultESConverter.class);
    /**
     * Used to create update requests for JSON documents and field deletes; it stays null until
     * init runs, and the binary-row conversions build their UpdateRequest objects without it.
     */
    private RequestBuilder requestBuilder;
    private String index;
    private String type;
    /**
     * Source map of the index mapping. While it is null, every binary column is handled as a UTF-8
     * string, both when converting and when comparing.
     */
    private Map<String, Object> index_mapping=null;
    /**
     * Initializes this converter.
     * 
     * @param builder a RequestBuilder, for ease of generating any necessary requests to Elasticsearch.
     * @param index the Elasticsearch index
     * @param type the Elasticsearch type
     * @param mappingMetaData a MappingMetadata instance for this index which could be used to parse data from binary tables (such as MapR-DB binary or HBase).
     *
     */
    @Override
    public void init(RequestBuilder builder, String index, String type, MappingMetaData mappingMetaData)
        throws IOException
    {
    	// Store everything before any conversion, since all request-building methods read these
    	// fields.
    	this.requestBuilder = builder;
    	this.index = index;
    	this.type = type;
    	// If the metadata is null, index_mapping keeps its current value, which is null on a new
    	// instance.
    	if (mappingMetaData != null)
    		this.index_mapping = mappingMetaData.getSourceAsMap();        
    }
    
    /**
     * Each parse helper reads big-endian, the ByteBuffer default, from the start of the array and
     * ignores any extra bytes; e.g. {0,0,1,0} gives 256. Too few bytes throw
     * BufferUnderflowException, which buildJsonFromMapping turns into an IOException.
     */
    private int parseInt(byte[] value)
    {   	
    	return ByteBuffer.wrap(value).getInt();
    }
    
    private float parseFloat(byte[] value)
    {   	
    	return ByteBuffer.wrap(value).getFloat();
    }
    
    private double parseDouble(byte[] value)
    {   	
    	return ByteBuffer.wrap(value).getDouble();
    }
    
    private long parseLong(byte[] value)
    {
    	return ByteBuffer.wrap(value).getLong();
    }
    
    /**
     * A date is read as an 8-byte long, the same way as parseLong, and is written to JSON as a
     * number.
     */
    private long parseDate(byte[] value)
    {
    	return ByteBuffer.wrap(value).getLong();
    }
    
    /**
     * Only the first byte is read, so an empty array underflows.
     */
    private byte parseByte(byte[] value)
    {
    	return ByteBuffer.wrap(value).get();
    }
    
    private short parseShort(byte[] value)
    {
    	return ByteBuffer.wrap(value).getShort();
    }
    
    /**
     * The whole array is decoded as UTF-8.
     */
    private  String parseString(byte[] value) throws UnsupportedEncodingException
    {
    	return new String(value, "UTF-8");
    }
    
    /**
     * Looks up the column type at the path properties.<family>.properties.<column>.type and writes
     * one field into the open family object. For family "cf" and column "age" the path is
     * "properties.cf.properties.age.type"; if it is "integer", 4 big-endian bytes become an int
     * field "age".
     */
    private void buildJsonFromMapping(String family, String column, byte[] value, XContentBuilder builder)
    	    throws IOException
    {
        try {
	        // The default when there is no mapping at all.
	        String type = "string";
	        
	        if (index_mapping != null)
	        	type = (String)XContentMapValues.extractValue("properties."+family+".properties."+column+".type", index_mapping);
	        // A null type means the mapping does not list this column, so it falls back to a
	        // string.
	        if ((type == null) || (type.compareTo("string")== 0))
	        	builder.field(column, parseString(value));
	        else {
	        	switch (type) {	
	            	case "integer":
	            		builder.field(column,parseInt(value));
	            		break;
	            	case "float":
	            		builder.field(column,parseFloat(value));
	            		break;
	            	case "double":
	            		builder.field(column,parseDouble(value));
	            		break;
	            	case "long":
	            		builder.field(column,parseLong(value));
	            		break;            		
	            	case "date":	
	            		builder.field(column,parseDate(value));
	            		break;
	            	case "byte":
	            		builder.field(column,parseByte(value));
	            		break;
	            	case "short":
	            		builder.field(column,parseShort(value));
	            		break;
	            	case "boolean":
	            		// For boolean, the first byte of the value is written as a number.
	            		builder.field(column,parseByte(value));
	            		break;
	            	case "binary":
	            		// The raw bytes are handed to the builder; compareColumn expects this
	            		// field to come back from Elasticsearch as a Base64 string.
	            		builder.field(column, value);
	            		break;
	        		// Other types, such as ip or geo_point, are written as UTF-8 text;
	        		// compareColumn compares ip and geo_point values as strings.
	        		default:
	        			builder.field(column, parseString(value));
	        	}
	        }
        }
        catch (BufferUnderflowException e) {
        	String msg = "Source field " + family + "/" + column +" not big enough for destination type";
			LOG.error(msg);
			throw new IOException(msg);
        }
        catch (Exception e) {
        	// getMessage may be null, so toString is used instead and the IOException always
        	// carries text.
        	String msg = e.getMessage() == null ? e.toString(): e.getMessage();
			LOG.error("Failed to convert " + family+"/"+column + ": " + msg);
			throw new IOException(msg);
        }
    }
    /**
     * Converts a Put operation received from HBase into one or more Requests to be made to Elasticsearch.
     * 
     * @param result the Put operation to be converted.
     * 
     * @return a list of ConversionResult objects.
     * 
     */
	@Override
	public List<MapRBaseESConverter.ConversionResult> convertPut(Result result) throws IOException {
		// Latest value of each column, keyed by family, then by qualifier. The result takes the
		// shape {"fam":{"col":value,...},...}.
		NavigableMap<byte[], NavigableMap<byte[], byte[]>> familyMap = result.getNoVersionMap();  	
	    Set<byte[]> families = familyMap.keySet();
	    
    	// One builder holds the whole document; families are nested objects inside the root
    	// object.
    	XContentBuilder builder=XContentFactory.jsonBuilder();
    	builder.startObject();    	
    	
	    for (byte[] family : families)
	    {
	    	String fam = new String(family,"UTF-8");
	    	// The family name, decoded as UTF-8, becomes the name of the nested object.
	    	builder.startObject(fam);
	    	Set<Map.Entry<byte[], byte[]>> qualifiers = familyMap.get(family).entrySet();	    
	    	
	    	Map<String, Object> columns = new HashMap<String, Object>();
	    	for (Map.Entry<byte[], byte[]> entry : qualifiers)
	    	{
		    	String qual = new String(entry.getKey(),"UTF-8");
		    	// Decodes each cell by its mapped type and writes it into the family object that
		    	// is open.
		    	buildJsonFromMapping(fam, qual, entry.getValue(), builder);
	    	}
    		builder.endObject();
	    }

	    builder.endObject();
	    // The row key, decoded as UTF-8, becomes the Elasticsearch document id.
	    String key = new String(result.getRow(),"UTF-8");
	    List<MapRBaseESConverter.ConversionResult> convResults = new LinkedList<MapRBaseESConverter.ConversionResult>();
 	    try {	
 	    	// The same body serves as both doc and upsert with docAsUpsert set. The fields are
 	    	// merged into an existing document, or a new one is created, and families absent from
 	    	// this Put are left as they are in Elasticsearch.
 	    	UpdateRequest u = new UpdateRequest(this.index, this.type, key);
 	    	u.doc(builder);
 	    	u.upsert(builder); 	    	
 	    	u.docAsUpsert(true);
 	    	// The third ConversionResult argument is the delete request; it is null here because
 	    	// only an update is produced.
 	    	convResults.add(new MapRBaseESConverter.ConversionResult(key, u, null));
 	    	return convResults;
 	    }
 	    catch (Exception e) {
 	    	// Any failure while building the request is rethrown with its message only.
 	    	throw new IOException(e.getMessage());
 	    }	    
	}

	/**
	 * Converts a MapRResult  received from MapR-DB into one or more Requests to be made to Elasticsearch. Normally this would be via JNI.
	 * 
	 * @param result the MapRResult  to be converted.
	 * @param familyIdMap maps MapR-FS integer Ids to Column Family names.
	 * 
	 * @return a list of ConversionResult objects, empty if there is nothing to be done.
     * 
	 */
	public List<MapRBaseESConverter.ConversionResult> convertPut(MapRResult result, Map<Integer, String> familyIdMap) throws IOException {
		// The row key occupies the first keyLength bytes of bufBytes.
		byte [] key = new byte[result.keyLength];
		System.arraycopy(result.bufBytes, 0, key, 0, result.keyLength);	
		String keyStr = new String(key, "UTF-8");
		
	    List<MapRBaseESConverter.ConversionResult> convResults = new LinkedList<MapRBaseESConverter.ConversionResult>();
	   	XContentBuilder builder=XContentFactory.jsonBuilder();
	   	// cellPos indexes the per-cell arrays (timestamps, delete flags, value offsets and
	   	// lengths), which have one entry per version. colPos indexes the per-column arrays (column
	   	// offsets, lengths, version counts) and carries on across families. Two columns with 3 and
	   	// 1 versions give colPos 0..1 and cellPos 0..3.
	   	int cellPos = 0, colPos = 0;
	   	// The root object is opened only when the first put is met, so a row with only deletes
	   	// produces no request at all.
	   	boolean firstCell = true;
	   	for (int famPos = 0; famPos < result.cfIds.length; famPos++) {
   	   		//start a family
   	   		String famName = familyIdMap.get(result.cfIds[famPos]);
   	   		// The family object is also opened lazily, so a family with no puts adds no empty
   	   		// object.
   	   		boolean firstFamCell = true;
   	   		// cellsPerFamily[famPos] is used as the number of columns in this family.
   	   		for (int col = 0; col < result.cellsPerFamily[famPos]; col++) {
	   	   		//record the column name
   	   			int ver = 0; //version
   	   			String colName = null;
   	   			boolean delayedDelete = false;
   	   			// A column with both offset and length 0 has no name; at 245 this marks a delete
   	   			// of the whole family.
   	   			if (result.getColumnOffsets()[colPos] != 0 && result.getColumnLengths()[colPos] != 0)
   	   				colName = new String(result.bufBytes, result.getColumnOffsets()[colPos], result.getColumnLengths()[colPos], "UTF-8");
   	   			
	   	   		//for each version
   	   			for (ver = 0; ver < result.versions()[colPos] ; ver++) {
   	   				// Exact-version deletes are logged and dropped; no request is made for them.
   	   				if (result.getIsColDeleteExact()[cellPos] == 1) {
	   	   				LOG.debug(String.format("Dropping deleteExact for row %s %s:%s, timestamp %d", keyStr, famName, colName, result.getTimeStamps()[cellPos]));
   	   				}
	   	   			else if (result.getIsColDelete()[cellPos] == 1) {
	   	   				// A family-level delete is logged and dropped.
	   	   				if (result.getColumnOffsets()[colPos] == 0 && result.getColumnLengths()[colPos] == 0) {
	   	   					//family delete always wins
	   	   					LOG.debug(String.format("Dropping CF delete for family %s in row %s, timestamp %d", famName, keyStr, result.getTimeStamps()[cellPos]));
	   	   				} else {
	   	   					//Delay this column's delete in case this row's family gets deleted
	   	   					LOG.debug(String.format("Delayed delete for row %s %s:%s, timestamp %d", keyStr, famName, colName, result.getTimeStamps()[cellPos]));
			   	   			// This only sets the flag; the flag's only effect in this method is
			   	   			// the log line at 272, so no delete request is emitted for the column.
			   	   			delayedDelete = true;
	   	   				}
	   	   			}
	   	   			else { //cell is a put
	   	   				// A put clears any delete flag set by an earlier version of the same
	   	   				// column.
	   	   				delayedDelete = false; //quash any earlier column deletes	   				
	   	   				// Opens the root object, if needed, and this family's object before the
	   	   				// first field is written into it.
	   	   				if (firstFamCell) {
	   	   					if (firstCell)
	   	   						builder.startObject();
	   	   					firstCell = false;
	   			    		builder.startObject(famName);   	   			    	
	   	   					firstFamCell = false;
	   	   				}
	   	   				// The value is copied out of the shared buffer using this cell's offset
	   	   				// and length.
	   	   				byte [] value = new byte[result.getValueLengths()[cellPos]];
	   				    System.arraycopy(result.bufBytes, result.getValueOffsets()[cellPos], value, 0, result.getValueLengths()[cellPos]);		   	   			  		   	   			    
	   				    buildJsonFromMapping(familyIdMap.get(result.cfIds[famPos]), colName, value, builder);	
	   				    break; //skip over old version	  
	   				}
	   	   			
	   	   			// Reached only for versions that are not puts.
	   	   			++cellPos;
	   	   		} //next version
	   	   	
	   	   		if (delayedDelete) {
	   	   			//don't delete a column that has just been updated
	   	   			LOG.debug(String.format("Dropping column delete for row %s %s:%s", keyStr, famName, colName));
	   	   		}
	   	   		//always go to next column			
	   	   		cellPos += result.versions()[colPos] - ver;   	   		
	   	   	
	   	   		++colPos;   		
   	   		} // next column
   	   		
   	   		// Closes the family object only if a put opened it.
   	   		if (!firstFamCell)
   	   			builder.endObject();
	   	} //next column family
	    
	   	// A row with no puts returns the empty list.
	   	if (!firstCell) { //empty document to be inserted means naught
	   		builder.endObject();
	   		
	 	   	try {	
	 	   		// Same doc/upsert/docAsUpsert request as the HBase Result path, keyed by the
	 	   		// decoded row key.
	 	   		UpdateRequest u = new UpdateRequest(this.index, this.type, keyStr);
	 	   		u.doc(builder);
	 	   		u.upsert(builder);   	    	
	 	   		u.docAsUpsert(true);
	 	   		convResults.add(new MapRBaseESConverter.ConversionResult(keyStr, u, null));	    	
	 	   	}
	 	   	catch (Exception e) {
	 	    	throw new IOException(e.getMessage());
	 	   	}
	   	}
	    return convResults;
	}
	
	/**
	 * Reads events up to the END_ARRAY that matches an already consumed START_ARRAY. Elements are
	 * written to the builder only when creating is true and skipping is false; otherwise they are
	 * read and discarded. Nested maps and arrays recurse with the same flags. DECIMAL and INTERVAL
	 * elements are not written.
	 */
	void parseArray(DBDocumentReaderBase reader, XContentBuilder builder, boolean creating, boolean skipping)
			throws IOException {
		boolean done = false;		
		DocumentReader.EventType event = null;
		
	    while (!done && (event = reader.next()) != null) {	    			    		
    		switch (event) {
				case START_MAP:
					// Opens the element object here; parseMap writes its fields and closes it on
					// the matching END_MAP.
					if (creating && !skipping)
						builder.startObject();
					parseMap(reader, builder, creating, skipping);
					break;
				case END_MAP:
					// Reaching END_MAP directly inside an array means the event stream is
					// malformed.
					throw new IOException("Unexpected END_MAP while parsing array");
				case START_ARRAY:
					if (creating && !skipping)
						builder.startArray();
					parseArray(reader, builder, creating, skipping);
					break;
				case END_ARRAY:
					if (creating && !skipping)
						builder.endArray();
					// Ends the loop; done also keeps the value switch below from running for
					// END_ARRAY.
					done = true;
					break;	
				default:
					break;
    		}
			// Structural events fall through this switch to the default case, so only scalar
			// events write values here.
			if (creating && !skipping && !done) {
				switch (event) {
					case NULL:
						builder.nullValue();
						break;
					case BOOLEAN:
						builder.value(reader.getBoolean());
						break;
					case STRING:			
						builder.value(reader.getString());
						break;
					case BYTE:
						builder.value(reader.getByte());
						break;
					case SHORT:
						builder.value(reader.getShort());
						break;
					case INT:			
						builder.value(reader.getInt());
						break;
					case LONG:
						builder.value(reader.getLong());
						break;
					case FLOAT:
						builder.value(reader.getFloat());
						break;
					case DOUBLE:
						builder.value(reader.getDouble());
						break;
					case DATE:
						// The date, time and timestamp values are written in the integer forms the
						// reader returns, not as formatted strings.
						builder.value(reader.getDateInt());
						break;
					case TIME:
						builder.value(reader.getTimeInt());
						break;
					case TIMESTAMP:
						builder.value(reader.getTimestampLong());
						break;
					case BINARY:
						builder.value(reader.getBinary());
						break;
					case DECIMAL:
					case INTERVAL:
					default:
						break;
				}
			}
	    }
			
	    // The stream ended before the array was closed.
	    if (!done) 
	    	throw new IOException("Unexpected end of DocumentReader stream while parsing array entries");		
	}
	
	/**
	 * Reads one map body up to its END_MAP, naming each field after what the reader reports.
	 * Scalars and nested objects are written whenever skipping is false. Arrays are written only
	 * when creating, or when their own ControlInfo has both the create and delete flags (a
	 * replaced field). In the update path, arrays are left to appendMap's append script.
	 */
	void parseMap(DBDocumentReaderBase reader, XContentBuilder builder, boolean creating, boolean skipping)
			throws IOException {		
		boolean done = false;		
		DocumentReader.EventType event = null;
		String fieldName = null;
		ControlInfo ctlInfo = null;
		
	    while (!done && (event = reader.next()) != null) {
    		// A map or array field names itself on its START event, as a scalar does.
    		if ((event == DocumentReader.EventType.START_MAP || event == DocumentReader.EventType.START_ARRAY)
    				&& reader.inMap() && reader.getFieldName() != null) {
    			// The name and ControlInfo must be taken at the START event, before the switch
    			// uses them to name and flag the nested value.
    			fieldName = reader.getFieldName();
    			ctlInfo = reader.getControlInfo();
    		}
    		switch (event) { 
				case START_MAP:
					// A field flagged as both create and delete is a replacement, so its subtree
					// is written in full even inside an update.
					boolean doCreate = creating;
					if (ctlInfo.isCreate() && ctlInfo.isDelete() )
						doCreate = true;
					if (!skipping)
						builder.startObject(fieldName);				
					parseMap(reader, builder, doCreate, skipping);
					break;
				case END_MAP:
					if (!skipping)
						builder.endObject();
					done = true;
					break;
		
				case START_ARRAY:					
					doCreate = creating;
					if (ctlInfo.isCreate() && ctlInfo.isDelete() )
						doCreate = true;					
					boolean doSkip = skipping;
					// An array that is not being created is read but skipped, so existing array
					// content in Elasticsearch is not overwritten by the doc update.
					if (!doCreate)
						doSkip = true;
					if (doCreate && !doSkip)
						builder.startArray(fieldName);				
					parseArray(reader, builder, doCreate, doSkip);
					break;
				case END_ARRAY:
					throw new IOException("Unexpected END_ARRAY while parsing map");			
				default:
					// For a scalar, fieldName and ctlInfo are taken from the reader here, and the
					// value switch below reads them, so this step must run before it.
					if (reader.inMap() && reader.getFieldName() != null) {
						fieldName = reader.getFieldName();
						ctlInfo = reader.getControlInfo();
					}
					break;					
    		}		
			if (!skipping && !done) {
				switch (event) {
					case NULL:					
						// A null is written unless the field is flagged delete without create; in
						// that case it is left out.
						if (ctlInfo.isCreate() || !ctlInfo.isDelete())
							builder.nullField(fieldName);
						break;
					case BOOLEAN:					
						builder.field(fieldName, reader.getBoolean());
						break;
					case STRING:
						// An "_id" string is not copied into the source; compareRows removes "_id"
						// from the document before comparing, to match.
						if (fieldName.compareTo("_id") != 0) {
							String str = reader.getString();		
							builder.field(fieldName,str);
						}
						break;
					case BYTE:
						builder.field(fieldName, reader.getByte());
						break;	
					case SHORT:
						builder.field(fieldName, reader.getShort());
						break;
					case INT:			
						builder.field(fieldName, reader.getInt());
						break;
					case LONG:
						builder.field(fieldName, reader.getLong());
						break;
					case FLOAT:
						builder.field(fieldName, reader.getFloat());
						break;
					case DOUBLE:
						builder.field(fieldName, reader.getDouble());
						break;
					case DATE:
						builder.field(fieldName, reader.getDateInt());
						break;
					case TIME:
						builder.field(fieldName, reader.getTimeInt());
						break;
					case TIMESTAMP:
						builder.field(fieldName, reader.getTimestampLong());
						break;
					case BINARY:
						// The same "_id" exclusion applies to binary values.
						if (fieldName.compareTo("_id") != 0)
							builder.field(fieldName, reader.getBinary());
						break;
					case DECIMAL:
					case INTERVAL:
					default:
						break;
				}
			}
	    }	    		
	    	
	    // The stream ended before END_MAP.
	    if (!done)
	    	throw new IOException("Unexpected end of DocumentReader stream while parsing map");	    		
	}
	
	/**
	 * END events carry no field of their own, so they never count as appends; for any other event
	 * the reader's ControlInfo decides.
	 */
	boolean isArrayAppend(DBDocumentReaderBase reader, DocumentReader.EventType event) {
		if ((event == DocumentReader.EventType.END_ARRAY) || (event == DocumentReader.EventType.END_MAP))
			return false;
		ControlInfo ctlInfo = reader.getControlInfo();
		return ctlInfo.isArrayAppend();
	}
	
	/**
	 * Collects array content flagged as array-append into appendElement, read up to the END_ARRAY
	 * that matches. Each element is taken or skipped according to its own ControlInfo, so an array
	 * can contribute only some of its elements. When appendElement is null, a nested array is
	 * stored in appendMap under fieldPath instead.
	 */
	void appendArray(DBDocumentReaderBase reader, Map<String, List<Object>> appendMap, String fieldPath, List<Object> appendElement, boolean skipping)
			throws IOException
	{
		boolean done = false;		
		DocumentReader.EventType event = null;	
		
	    while (!done && (event = reader.next()) != null) {	
	    	boolean appending = isArrayAppend(reader, event);
	    	boolean doSkip = skipping;
	    	if (!appending)
	    		doSkip = true;
    		switch (event) {
				case START_MAP:
					// TreeMap keeps the keys of the collected element sorted.
					Map<String, Object> mapData = new TreeMap<String, Object>();			
					appendMap(reader, appendMap, fieldPath, mapData, doSkip);
					// An empty collected map is dropped. A skipped subtree must never yield data,
					// and the IllegalStateException enforces that.
					if (mapData.size() > 0) {
						if (doSkip)
							throw new IllegalStateException("Should not be appending data while skipping");
						if (appendElement != null)
							appendElement.add(mapData);
					}
					break;
				case END_MAP:
					throw new IOException("Unexpected END_MAP while parsing array");					
				case START_ARRAY:
					List<Object> arrayData = new LinkedList<Object>();
					// A nested array is stored inside its parent element, so it takes an empty
					// path rather than a dotted key.
					appendArray(reader, appendMap, "", arrayData, doSkip);
					if (arrayData.size() > 0) {
						if (doSkip)
							throw new IllegalStateException("Should not be appending data while skipping");
						if (appendElement == null)
							appendMap.put(fieldPath, arrayData);
						else
							appendElement.add(arrayData);
					}
					break;
				case END_ARRAY:
					done = true;
					break;
				default:
					break;
    		}	
			
			// Scalars are added only for elements flagged as appends.
			if (!doSkip && !done && appendElement != null) {
				switch (event) {
					case NULL:
						appendElement.add(null);
						break;
					case BOOLEAN:
						appendElement.add(reader.getBoolean());
						break;
					case STRING:		
						appendElement.add(reader.getString());
						break;
					case BYTE:
						appendElement.add(reader.getByte());
						break;
					case SHORT:
						appendElement.add(reader.getShort());
						break;
					case INT:			
						appendElement.add(reader.getInt());
						break;
					case LONG:
						appendElement.add(reader.getLong());
						break;
					case FLOAT:
						appendElement.add(reader.getFloat());
						break;
					case DOUBLE:
						appendElement.add(reader.getDouble());
						break;
					case DATE:
						appendElement.add(reader.getDateInt());
						break;
					case TIME:
						appendElement.add(reader.getTimeInt());
						break;
					case TIMESTAMP:
						appendElement.add(reader.getTimestampLong());
						break;
					case BINARY:
						appendElement.add(reader.getBinary());
						break;
					case DECIMAL:
					case INTERVAL:
					default:		
						break;
				}
			}
	    }
	}
	
	/**
	 * Walks one map level and gathers array appends, building a dotted path for each field. At the
	 * top level, where appendElement is null, nested maps recurse with the path extended, and each
	 * array's appended elements go into appendMap under that path. Inside a collected element, all
	 * values go into the element map under their plain field names.
	 */
	void appendMap(DBDocumentReaderBase reader, Map<String, List<Object>> appendMap, String fieldPath, Map<String, Object> appendElement, boolean skipping)
			throws IOException
	{
		boolean done = false;		
		DocumentReader.EventType event = null;
		String fieldName = null;
		String newPath = null;
		ControlInfo ctlInfo = null;
	
	    while (!done && (event = reader.next()) != null) {
    		// A map or array field names itself on its START event, as a scalar does.
    		if ((event == DocumentReader.EventType.START_MAP || event == DocumentReader.EventType.START_ARRAY)
    				&& reader.inMap() && reader.getFieldName() != null) {
    			fieldName = reader.getFieldName();
    			// Path building: "" with "tags" gives "tags", and "info" with "tags" gives
    			// "info.tags".
    			newPath = (fieldPath == null || fieldPath.length() == 0) ? fieldName : fieldPath + "." + fieldName;
    			ctlInfo = reader.getControlInfo();
    		}
    		switch (event) { 
				case START_MAP:
					boolean doSkip = skipping;
					// A replaced subtree (create and delete both set) is skipped here, because
					// parseMap writes it in full.
					if (ctlInfo.isCreate() && ctlInfo.isDelete())
						doSkip = true;					
					if (appendElement == null) {
						appendMap(reader, appendMap, newPath, null, doSkip);
					}
					else {
						Map<String, Object> appendData = new TreeMap<String, Object>();
						// A nested map inside an element takes an empty path, because its data is
						// stored inside appendData, not in appendMap.
						appendMap(reader, appendMap, "", appendData, doSkip);
						if (appendData.size() > 0) {
							if (doSkip)
								throw new IllegalStateException("Should not be appending data while skipping");							
							appendElement.put(fieldName, appendData);						
						}
					}					
					break;
				case END_MAP:
					done = true;
					break;
				case START_ARRAY:	
					doSkip = skipping;
					if (ctlInfo.isCreate() && ctlInfo.isDelete() )
						doSkip = true;
					List<Object> arrayData = new LinkedList<Object>();
					appendArray(reader, appendMap, "", arrayData, doSkip);
					if (arrayData.size() > 0) {
						if (doSkip)
							throw new IllegalStateException("Should not be appending data while skipping");				
						if (appendElement != null)
							appendElement.put(fieldName, arrayData);
						else
							appendMap.put(newPath, arrayData);
					}
					break;
				case END_ARRAY:
					throw new IOException("Unexpected END_ARRAY while parsing map");			
				default:
					if (reader.inMap() && reader.getFieldName() != null) {
						fieldName = reader.getFieldName();
						if (fieldPath == null || fieldPath.length() == 0)
							newPath = fieldName;
						else
							newPath = fieldPath + "." + fieldName;
						ctlInfo = reader.getControlInfo();
					}
					break;					
    		}		
			// Scalars are gathered only inside a collected element; at the top level parseMap
			// writes them instead.
			if (!skipping && !done && appendElement != null) {
				switch (event) {
					case NULL:					
						// The same null rule as parseMap: a field flagged delete without create is
						// left out.
						if (ctlInfo.isCreate() || !ctlInfo.isDelete())
							appendElement.put(fieldName, null);
						break;
					case BOOLEAN:			
						appendElement.put(fieldName, reader.getBoolean());
						break;
					case STRING:			
						appendElement.put(fieldName, reader.getString());
						break;
					case BYTE:		
						appendElement.put(fieldName, reader.getByte());
						break;	
					case SHORT:	
						appendElement.put(fieldName, reader.getShort());
						break;
					case INT:		
						appendElement.put(fieldName, reader.getInt());
						break;
					case LONG:
						appendElement.put(fieldName, reader.getLong());
						break;
					case FLOAT:
						appendElement.put(fieldName, reader.getFloat());
						break;
					case DOUBLE:
						appendElement.put(fieldName, reader.getDouble());
						break;
					case DATE:
						appendElement.put(fieldName, reader.getDateInt());
						break;
					case TIME:
						appendElement.put(fieldName, reader.getTimeInt());
						break;
					case TIMESTAMP:
						appendElement.put(fieldName, reader.getTimestampLong());
						break;
					case BINARY:
						appendElement.put(fieldName, reader.getBinary());
						break;
					case DECIMAL:
					case INTERVAL:
					default:
						break;
				}
			}
	    }	    		
	}
		
	/**
	 * Converts a Put operation received from MapR-DB into one or more Requests to be made to Elasticsearch.
	 * 
	 * @param result the Put operation to be converted.
	 * 
	 * @return a list of ConversionResult objects, empty if there is nothing to be done.
     * 
	 */
	@Override
	public List<MapRBaseESConverter.ConversionResult> convertPut(Document result) throws IOException {
		// Returns at most two requests: an array-append script update, when there are appends, and
		// then a doc/upsert update. Both are keyed by the document id.
		List<MapRBaseESConverter.ConversionResult> convResults = new LinkedList<MapRBaseESConverter.ConversionResult>();

	   	XContentBuilder builder=XContentFactory.jsonBuilder();
	   	DocumentReader.EventType event = null;
	   	// The cast is needed for getControlInfo, which drives the create, append and skip
	   	// decisions.
	   	DBDocumentReaderBase reader = (DBDocumentReaderBase) result.asReader();
	   	String key = result.getIdString();
	   	boolean creating = false;
	   	
	   	LOG.debug("Converting put for row: " + key);
	   	
    	// Advances to the root START_MAP; the walkers below expect to be positioned just inside
    	// it.
    	do {
    		event = reader.next();
    	} while (event != null && event != DocumentReader.EventType.START_MAP);
    	
    	// A document with no root map gives an empty list.
    	if (event == null)
    		return convResults;
    	
    	ControlInfo ctlInfo = reader.getControlInfo();
    	// Both flags on the root mean a full create or replace, so parseMap writes arrays as well
    	// and no append script is built.
    	if (ctlInfo.isCreate() && ctlInfo.isDelete()) //document is being created or replaced
    		creating = true;
    	
    	if (!creating) { //append/update semantics for JSON documents
    		Map<String, List<Object>> appends = new TreeMap<String, List<Object>>();
    		
    		// The first pass only gathers appends. It consumes the reader, which is why a fresh
    		// reader is made and moved back to the root at 755.
    		appendMap(reader, appends, "", null, false);
    		if (appends.size() > 0) {
    			try {
    				UpdateRequest u = this.requestBuilder.createUpdateRequestBuilder(this.index, this.type, key).request();
    				// Runs the file script named "add_to_arrays", passing the path-to-elements map
    				// as "appendData".
    				u.script("add_to_arrays", ScriptService.ScriptType.FILE);
    				u.addScriptParam("appendData", appends);   	    	
    				convResults.add(new MapRBaseESConverter.ConversionResult(key,u,null));    		   	
    			}
    			catch (Exception e) {
    		    	throw new IOException(e.getMessage());
    		    }
    		}
    		// Without this fresh reader, parseMap would start on an exhausted stream and throw.
    		reader = (DBDocumentReaderBase) result.asReader();
    		do {
        		event = reader.next();
        	} while (event != null && event != DocumentReader.EventType.START_MAP);
    	}
    	
	    
	    // The root object is opened here; parseMap closes it on the root END_MAP because skipping
	    // is false.
	    builder.startObject();
    	
    	// creating decides whether arrays go into the doc body; in the update path they are
    	// carried only by the append script.
    	parseMap(reader, builder, creating, false);

 	    try {	
 	    	// doc, upsert and docAsUpsert use the same body, so a missing document is created from
 	    	// it.
 	    	UpdateRequest u = this.requestBuilder.createUpdateRequestBuilder(this.index, this.type, key)
  	    			.setDoc(builder)
  	    			.setUpsert(builder)
  	    			.setDocAsUpsert(true).request();
 	    	convResults.add(new MapRBaseESConverter.ConversionResult(key,u,null));   	    	
 	    	return convResults;
 	    }
 	    catch (Exception e) {
 	    	throw new IOException(e.getMessage());
 	    }	    
	}

	/**
	 * Builds one "delete_fields" script update for a single dotted path, passed as a list holding
	 * one list of path components.
	 */
	List<MapRBaseESConverter.ConversionResult> convertFieldDelete(String id, String field) throws IOException {
		List<MapRBaseESConverter.ConversionResult> convResults = new LinkedList<MapRBaseESConverter.ConversionResult>();

		// The regex needs an escaped dot, since a bare "." matches any character; "cf.col" splits
		// into ["cf", "col"].
		String components[] = field.split("\\.");
		List<String> fieldPaths = Arrays.asList(components);
		List <List<String>> deleteFields = new LinkedList<List<String>>();
	 	deleteFields.add(fieldPaths);
    	UpdateRequest u = this.requestBuilder.createUpdateRequestBuilder(this.index, this.type, id).request();
	 	u.script("delete_fields", ScriptService.ScriptType.FILE);
	 	u.addScriptParam("deleteFields", deleteFields);   	    	
		convResults.add(new MapRBaseESConverter.ConversionResult(id, u, null));
		
	    return convResults;
	}
	
	/**
	 * Converts a Delete request received from MapR-DB into one or more Requests to be made to Elasticsearch.
	 * 
	 * @param key the row whose Column Family is to be deleted
	 * 
	 * @param family the Column Family which is to be deleted
	 * 
	 * @return a list of ConversionResult objects.
     * 
	 */
	@Override
	public List<MapRBaseESConverter.ConversionResult> convertColumnFamilyDelete(String key, String family) throws IOException {
		// Deleting a family removes the whole object field named after it.
		return convertFieldDelete(key, family);
	}

	/**
	 * Converts a Delete request received from MapR-DB into one or more Requests to be made to Elasticsearch.
	 * 
	 * @param key the row whose column is to be deleted
	 * 
	 * @param family the Column Family for the column to be deleted
	 * 
	 * @param column the Column to be deleted
	 * 
	 * @return a list of ConversionResult objects.
     * 
	 */	
	@Override
	public List<MapRBaseESConverter.ConversionResult> convertColumnDelete(String key, String family, String column) throws IOException {
		// A column is addressed as family.column, e.g. "cf" and "age" give "cf.age".
		return convertFieldDelete(key, family + "." + column);
	}

	/**
	 * Converts a Delete request received from MapR-DB into one or more Requests to be made to Elasticsearch.
	 * 
	 * @param key the row to be deleted
	 * 
	 * @return a list of ConversionResult objects.
     * 
	 */
	@Override
	public List<MapRBaseESConverter.ConversionResult> convertDelete(String key) throws IOException {
		LOG.debug("Deleting row " + key);
		List<MapRBaseESConverter.ConversionResult> convResults = new LinkedList<MapRBaseESConverter.ConversionResult>();
		// A row delete becomes a DeleteRequest in the delete slot, with the update slot null.
		DeleteRequest d = new DeleteRequest(this.index, this.type, key);
		convResults.add(new MapRBaseESConverter.ConversionResult(key, null, d));
	    return convResults;	    		
	}

	/**
	 * Converts a field delete request received from MapR-DB into one or more Requests to be made to Elasticsearch.
	 * 
	 * @param key the row whose fields are to be deleted
	 * 
	 * @param fields the fields to be deleted
	 * 
	 * @return a list of ConversionResult objects, empty if there is nothing to be done.
     * 
	 */	
	@Override
	public List<MapRBaseESConverter.ConversionResult> convertFieldDeletes(String key, List<String> fields)
			throws IOException {
		List<MapRBaseESConverter.ConversionResult> convResults = new LinkedList<MapRBaseESConverter.ConversionResult>();
		
		// No fields means no request.
		if (fields.size() == 0)
			return convResults;
		
		List<String> deleteFields = fields;
    	// The field list goes to the "delete_fields" script unchanged, as its "deleteFields"
    	// parameter.
    	UpdateRequest u = this.requestBuilder.createUpdateRequestBuilder(this.index, this.type, key).request();
	 	u.script("delete_fields", ScriptService.ScriptType.FILE);
	 	u.addScriptParam("deleteFields", deleteFields);   	    	
		convResults.add(new MapRBaseESConverter.ConversionResult(key, u, null));
	    return convResults;
	}

	/**
	 * Finds the column type the same way buildJsonFromMapping does, decodes the stored bytes
	 * accordingly, and casts the Elasticsearch value to the Java type its JSON parser gave. A
	 * missing or differing value throws an IOException naming family:column.
	 */
	private void compareColumn(Map.Entry<byte[], byte[]> dbColumn, Map<String, Object> esFamily, String familyName)
			throws IOException
	{
		String columnName = new String(dbColumn.getKey(),"UTF-8");
		String columnType = new String("string"); //assume string type by default
	
		if (index_mapping != null)
			columnType=(String)XContentMapValues.extractValue("properties."+familyName+".properties."+columnName+".type", index_mapping);
		if (columnType == null)
			columnType = "string";
		
		// Also true when Elasticsearch holds an explicit null for the column.
		if (esFamily.get(columnName) == null)
			throw new IOException(familyName+":"+columnName+" not found in Elasticsearch");
		if (columnType.compareTo("string") == 0) {
			String dbValue = parseString(dbColumn.getValue());
			String esValue = (String)esFamily.get(columnName);
			if (dbValue.compareTo(esValue) != 0)
				throw new IOException(familyName+ ":" +columnName+" string values differ");
		}
		else if (columnType.compareTo("integer") == 0) {
			int dbValue = parseInt(dbColumn.getValue());
			// Integer, short and byte values come back from Elasticsearch as Integer, so all three
			// compare against an int.
			int esValue = (int)esFamily.get(columnName);
			if (dbValue != esValue)
				throw new IOException(familyName+ ":" +columnName+" integer values differ");
		}
		else if (columnType.compareTo("short") == 0) {
			short dbValue = parseShort(dbColumn.getValue());
			int esValue = (int)esFamily.get(columnName);
			if (dbValue != esValue)
				throw new IOException(familyName+ ":" +columnName+" short values differ");	
		}
		else if (columnType.compareTo("long") == 0) {
			long dbValue = parseLong(dbColumn.getValue());
			long esValue = 0;
			// When the parsed value is an Integer, e.g. 42, the cast to long throws
			// ClassCastException and the value is read as an int instead.
			try {
				esValue = (long)esFamily.get(columnName);
			}
			catch (java.lang.ClassCastException e) {
				esValue = (int)esFamily.get(columnName);
			}
			if (dbValue != esValue)
				throw new IOException(familyName+ ":" +columnName+" long values differ");
		}
		else if (columnType.compareTo("float") == 0) {
			float dbValue = parseFloat(dbColumn.getValue());
			// Floats come back as Double; narrowing back to float lets a written 1.1f compare
			// equal to the parsed 1.1.
			Double esValue = (double)esFamily.get(columnName);
			if (dbValue != esValue.floatValue())
				throw new IOException(familyName+ ":" +columnName+" float values differ");
		}
		else if (columnType.compareTo("double") == 0) { //double
			double dbValue = parseDouble(dbColumn.getValue());
			double esValue = (double)esFamily.get(columnName);
			if (dbValue != esValue)
				throw new IOException(familyName+ ":" +columnName+" double values differ");
		}
		else if (columnType.compareTo("date") == 0) {
			long dbValue = parseDate(dbColumn.getValue());
			long esValue; 
			try {
				esValue = (long)esFamily.get(columnName);
			}
			catch (java.lang.ClassCastException e) {
				esValue = (int)esFamily.get(columnName);
			}
			if (dbValue != esValue)
				throw new IOException(familyName+ ":" +columnName+" date values differ");
		}
		else if (columnType.compareTo("byte") == 0) {
			byte dbValue = parseByte(dbColumn.getValue());
			int esValue = (int)esFamily.get(columnName);
			if (dbValue != esValue)
				throw new IOException(familyName+ ":" +columnName+" byte values differ");
		}
		else if (columnType.compareTo("binary") == 0) {
			byte[] dbValue = dbColumn.getValue();
			// Binary values are stored in the source as Base64 text, so they are decoded and
			// compared byte by byte.
			byte[] esValue = Base64.decodeBase64((String)esFamily.get(columnName));

			if (!Arrays.equals(dbValue, esValue))
			throw new IOException(familyName+ ":" +columnName+" binary values differ");
		}
		else if (columnType.compareTo("ip") == 0) {
			String dbValue = parseString(dbColumn.getValue());
			String esValue = (String)esFamily.get(columnName);
			if (dbValue.compareTo(esValue) != 0)
				throw new IOException(familyName+ ":" +columnName+" ip values differ");
		}
		else if (columnType.compareTo("geo_point") == 0) {
			String dbValue = parseString(dbColumn.getValue());
			String esValue = (String)esFamily.get(columnName);
			if (dbValue.compareTo(esValue) != 0)
				throw new IOException(familyName+ ":" +columnName+" geo_point values differ");	
		}
		
		else
			LOG.error(columnName + " = <unhandled type : " + columnType + ">");
	}
	
	/**
	 * The Elasticsearch family object must exist and match each stored column. The size check runs
	 * last: every stored column was already found, so equal sizes mean Elasticsearch has no extra
	 * columns.
	 */
	private void compareFamily(NavigableMap<byte[], NavigableMap<byte[], byte[]>> dbFamilyMap, Map<String, Object>esFamilyMap,
			byte[] family) throws IOException
	{
    	String familyName = new String(family,"UTF-8");
    	Set<Map.Entry<byte[], byte[]>> dbColumns = dbFamilyMap.get(family).entrySet();
    	
    	//Process columns one by one
    	@SuppressWarnings("unchecked")
		Map<String, Object> esFamily = (Map<String, Object>)esFamilyMap.get(familyName);
    	if (esFamily == null)
    		throw new IOException("Family " + familyName + " not found");
    	for (Map.Entry<byte[], byte[]> column : dbColumns)
    	{
    		compareColumn(column, esFamily, familyName);
    	}
    	if (dbColumns.size() != esFamily.size())
    		throw new IOException("Elasticsearch has extra columns for family "+familyName);	
	}
	
	/**
	 * Reports differences as false with a log line rather than throwing; IOExceptions from
	 * compareFamily are caught and turned into false.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean compareRows(Result result, List<GetResponse> responses) throws IOException
	{
		String key = new String(result.getRow(),"UTF-8");
		// Exactly one get response per row is required.
		if (responses.size() != 1) {
			LOG.error("Invalid number of responses for key " + key);
			return false;
		}
		GetResponse response = responses.get(0);
		Map<String,Object> esFamilyMap = response.getSource();
		NavigableMap<byte[], NavigableMap<byte[], byte[]>> dbFamilyMap = result.getNoVersionMap();
		
		if (!response.isExists())
		{
			LOG.error("Tables differ at key " + key + ": Key not found in Elasticsearch");
			return false;
		}
		// Equal family counts, together with each family being found, rule out extra families in
		// Elasticsearch.
		if (dbFamilyMap.size() != esFamilyMap.size()) {
			LOG.error("Tables differ at key "+key+ ": Elasticsearch has extra column families");
			return false;
		}
		
		Set<byte[]> dbFamilies = dbFamilyMap.keySet();
		for (byte[] family : dbFamilies) { //Compare families one by one		
      	    try 
    	    {
    	    	compareFamily(dbFamilyMap, esFamilyMap, family);
    	    } 
    	    catch (IOException e) 
    	    {
    	    	LOG.error("Tables differ at key "+key+ ": "+e.getMessage());
    	        return false;
    	    }
		}
		return true;
	}
	
	/**
	 * Compares the scalar at the reader's position with esValue according to the event type. If
	 * esValue has an unexpected Java type, the cast throws ClassCastException, which becomes an
	 * IOException about differing types. It does nothing when skipping.
	 */
	void compareField(DBDocumentReaderBase reader, DocumentReader.EventType eventType, Object esValue, String fieldPrefix, boolean skipping)
		throws IOException
	{
		if (skipping)
			return;
		try {
		switch (eventType) {
		case NULL:
			// A stored null matches only when Elasticsearch holds null or lacks the key, since
			// esDoc.get returns null in both cases.
			if (esValue != null)
				throw new IOException("NULL field " + fieldPrefix + " should be missing from Elasticsearch");
			break;
		case BOOLEAN:
			if (reader.getBoolean() != (boolean)esValue)
				throw new IOException(fieldPrefix+ ": boolean values differ");
			break;
		case STRING:			
			if (reader.getString().compareTo((String)esValue) != 0)
				throw new IOException(fieldPrefix+ ": string values differ");
			break;
		case BYTE:
			// JSON numbers in int range come back as Integer, so byte, short, int, date and time
			// compare against an int.
			if (reader.getByte() != (int)esValue)
				throw new IOException(fieldPrefix+ ": byte values differ");
			break;			
		case SHORT:
			if (reader.getShort() != (int)esValue)
				throw new IOException(fieldPrefix+ ": short values differ");
			break;
		case INT:			
			if (reader.getInt() != (int)esValue )
				throw new IOException(fieldPrefix+ ": integer values differ");
			break;
		case LONG:
			long esLong;
			try {
				// A Long is tried first, with a fallback to Integer for small values; the same
				// pattern is used for timestamp and interval.
				esLong = (long)esValue;
			}
			catch (java.lang.ClassCastException e) {
				esLong = (int)esValue;
			}
			if (reader.getLong() != esLong)
				throw new IOException(fieldPrefix+ ": long values differ");
			break;
		case FLOAT:
			// Same float narrowing as compareColumn.
			if (reader.getFloat() != ((Double)esValue).floatValue())
				throw new IOException(fieldPrefix+ ": float values differ");
			break;
		case DOUBLE:
			if (reader.getDouble() != (double)esValue)
				throw new IOException(fieldPrefix+ ": double values differ");
			break;
		case DATE:
			if (reader.getDateInt() != (int)esValue )
				throw new IOException(fieldPrefix+ ": date values differ");
			break;
		case TIME:
			if (reader.getTimeInt() != (int)esValue )
				throw new IOException(fieldPrefix+ ": time values differ");
			break;
		case TIMESTAMP:
			long esTS;
			try {
				esTS = (long)esValue;
			}
			catch (java.lang.ClassCastException e) {
				esTS = (int)esValue;
			}
			if (reader.getTimestampLong() != esTS)
				throw new IOException(fieldPrefix+ ": timestamp values differ");
			break;
		case BINARY:
			// ByteBuffer.equals compares the remaining bytes of each buffer, so only content
			// matters.
			ByteBuffer esBuffer = ByteBuffer.wrap(Base64.decodeBase64((String)esValue));
			if (!(reader.getBinary().equals(esBuffer)))
				throw new IOException(fieldPrefix+ ": binary values differ");
			break;
		case DECIMAL:
			// Decimals are compared as strings, the stored decimal's toString against the
			// Elasticsearch string.
			String dbDecimalStr = reader.getDecimal().toString();
			String esDecimalStr = (String)esValue;
			if (dbDecimalStr.compareTo(esDecimalStr) != 0)
				throw new IOException(fieldPrefix+ ": double values differ");
			break;
		case INTERVAL:
			long esInterval;
			try {
				esInterval = (long)esValue;
			}
			catch (java.lang.ClassCastException e) {
				esInterval = (int)esValue;
			}
			if (reader.getIntervalMillis() != esInterval)
				throw new IOException(fieldPrefix+ ": interval values differ");
			break;
		default:
			break;			
		}
		}
		catch (java.lang.ClassCastException e) {
			throw new IOException(fieldPrefix+": differing types between DB and Elasticsearch");
		}
	}
	
	/**
	 * Walks the stored array in step with an iterator over the Elasticsearch list, matching by
	 * position. Every stored element uses up one Elasticsearch element; running out throws, and
	 * the count check at the end catches extra Elasticsearch entries.
	 */
	@SuppressWarnings("unchecked")
	void compareArray(DBDocumentReaderBase reader, List<Object> esDoc, String fieldPrefix, boolean skipping)
			throws IOException
	{
		int nEntries = 0;
	    boolean done = false;		
		DocumentReader.EventType event = null;		
		Iterator<Object> esIter = esDoc.iterator();

		String newPrefix = fieldPrefix;
		try {
			while (!done && (event = reader.next()) != null) {
				// Positional prefix for messages; "key.tags" gives "key.tags[0]", "key.tags[1]",
				// and so on.
				newPrefix = fieldPrefix + "[" + nEntries + "]";
				switch (event) {
				case START_MAP:
					if (esIter.hasNext()) {
						Map<String,Object> esMap = (Map<String,Object>)esIter.next();
						compareMap(reader, esMap, newPrefix, skipping);
						nEntries++;
					}
					else throw new IOException("ES out of array entries at: " + newPrefix);

					break;
				case END_MAP:
					throw new IOException("Unexpected map end while comparing arrays: " + newPrefix);		
				case START_ARRAY:
					if (esIter.hasNext()) {
						List<Object> esList = (List<Object>)esIter.next();
						compareArray(reader, esList, newPrefix, skipping);
						nEntries++;
					}
					else throw new IOException("ES out of array entries at: " + newPrefix);

					break;
				case END_ARRAY:
					done = true;
					break;		
				default:
					if (esIter.hasNext()) {
						Object esValue = esIter.next();			
						compareField(reader, event, esValue, newPrefix, skipping);
						nEntries++;
					}	
					else throw new IOException("ES out of array entries at: " + newPrefix);

					break;		
				}
			}
		}
		catch (java.lang.ClassCastException e) {
			// Raised when an Elasticsearch element has a different shape, such as a string where a
			// map is stored.
			e.printStackTrace();
			throw new IOException("Differing types in array at: " + newPrefix);
		}
	    // The stream ended before the array's END_ARRAY.
	    if (!done) 
	    	throw new IOException("Incorrectly formatted source document in map: " + fieldPrefix);
	    
	    // When skipping nothing was compared, so the count check is left out.
	    if (!skipping && nEntries != esDoc.size())
	    	throw new IOException("Documents contain differing number of keys in map: " + fieldPrefix);		
	}
	
	/**
	 * Looks up each stored field by name in the Elasticsearch map, recursing for maps and arrays
	 * and calling compareField for scalars. Fields are counted per level and must equal the
	 * Elasticsearch map size, so extra keys there are caught. For {a:1, b:{c:2}} with prefix "k",
	 * the paths checked are k.a, k.b and k.b.c.
	 */
	@SuppressWarnings("unchecked")
	void compareMap(DBDocumentReaderBase reader, Map<String, Object> esDoc, String fieldPrefix, boolean skipping)
			throws IOException
	{
		int nFields = 0;
	    boolean done = false;		
		DocumentReader.EventType event = null;
		String fieldName = null;
		String newPrefix = null;
		
		try {
			while (!done && (event = reader.next()) != null) {
				// A map or array field names itself on its START event, as a scalar does.
				if ((event == DocumentReader.EventType.START_MAP || event == DocumentReader.EventType.START_ARRAY)
						&& reader.inMap() && reader.getFieldName() != null) {
					fieldName = reader.getFieldName();
					newPrefix = fieldPrefix + "." + fieldName;
					// Counts only fields at this level; nested fields are counted by the recursive
					// call.
					nFields++;
				}
				switch (event) {
				case START_MAP:
					Map<String, Object> esMap = (Map<String, Object>)esDoc.get(fieldName);
					// A missing nested map or array throws here; a missing scalar reaches
					// compareField as null.
					if (esMap == null)
						throw new IOException("Field not found in Elasticsearch: " + newPrefix);
					compareMap(reader, esMap, newPrefix, skipping);
					break;
				case END_MAP:
					done = true;
					break;		
				case START_ARRAY:
					List<Object> esList = (List<Object>)esDoc.get(fieldName);
					if (esList == null)
						throw new IOException("Field not found in Elasticsearch: " + newPrefix);
					compareArray(reader, esList, newPrefix, skipping);
					break;
				case END_ARRAY:
					// An END_ARRAY inside a map means the event stream is malformed.
					throw new IOException("Unexpected array end while comparing maps: " + fieldPrefix);
				default:
					if (reader.inMap() && reader.getFieldName() != null)
					{
						fieldName = reader.getFieldName();
						newPrefix = fieldPrefix + "." + fieldName;
						nFields++;
					}
					// fieldName was set at 1223 for this scalar, so the lookup matches the event
					// being compared.
					compareField(reader, event, esDoc.get(fieldName), newPrefix, skipping);
					break;	
				}			
			}
		}
		catch (java.lang.ClassCastException e) {
			e.printStackTrace();
			throw new IOException("Differing types in map at field: " + newPrefix);
		}
	    if (!done) 
	    	throw new IOException("Incorrectly formatted source document in map: " + fieldPrefix);
	    
	    if (!skipping && nFields != esDoc.size())
	    	throw new IOException("Documents contain differing number of keys in map: " + fieldPrefix);		
	}
	
	/**
	 * Compares a row received from MapR-DB with a response from Elasticsearch, to determine whether the row is identical. 
	 * Used for verification purposes.
	 * 
	 * @param result the row being examined
	 * 
	 * @param responses all returned rows for the key which matches that of responses.
	 * 
	 * @return true if the row and response are identical, false otherwise
     * 
	 */
	@Override
	public boolean compareRows(Document result, List<GetResponse> responses) throws UnsupportedOperationException, IOException {
		String key = result.getIdString();
		LOG.error("Comparing row " + key + " in DB and ES");
		if (responses.size() != 1) {
			LOG.error("Invalid number of Elasticsearch responses for key " + key);
			return false;
		}
		GetResponse response = responses.get(0);
		if (!response.isExists())
		{
			LOG.error("Tables differ at key " + key + ": Key not found in Elasticsearch");
			return false;
		}
		DocumentReader.EventType event = null;
		// parseMap never writes "_id" into the source, so it is removed first; otherwise
		// compareMap would look for it in Elasticsearch and fail. This changes the caller's
		// document.
		result.delete("_id");
		result.size();
		DBDocumentReaderBase reader = (DBDocumentReaderBase) result.asReader();
	    
    	// Moves to the root map, as convertPut does.
    	do {
    		event = reader.next();
    	} while (event != null && event != DocumentReader.EventType.START_MAP);
    	
    	// A document with no root map throws, unlike the other differences, which return false.
    	if (event == null) {
    		throw new IOException("Badly formatted document: " + key);
    	}
    	try {
    		// The key is used as the prefix, so error messages read "key.field".
    		compareMap(reader, response.getSource(), key, false);
    		return true;    		
    	}
    	catch (IOException e) {
    		LOG.error("Tables differ at: " + e.getMessage());
    		return false;
    	}   		
	}
	
	/**
	 * Given a row received from MapR-DB, convert it into Elasticsearch Key values. The Key values returned can be in any suitable form for Elasticsearch (single or batch) gets. 
	 * Used for verification purposes.
	 * 
	 * @param result the row being examined
	 * 
     * @return a list of ConversionResult objects corresponding to the result.
	 *
	 */
	@Override
	public List<MapRBaseESConverter.ConversionResult> getESKeys(Result result) throws IOException {
		List<MapRBaseESConverter.ConversionResult> convResults = new LinkedList<MapRBaseESConverter.ConversionResult>();
		// One result carrying only the UTF-8 row key, with no requests, for use as the id in a
		// get.
		convResults.add(new MapRBaseESConverter.ConversionResult(new String(result.getRow(),"UTF-8"), null, null));
		return convResults;
	}
	
	/**
	 * Given a row received from MapR-DB, convert it into Elasticsearch Key values. The Key values returned can be in any suitable form for Elasticsearch (single or batch) gets. 
	 * Used for verification purposes.
	 * 
	 * @param result the row being examined
	 * 
     * @return a list of ConversionResult objects corresponding to the result.
	 *
	 */
	@Override
	public List<MapRBaseESConverter.ConversionResult> getESKeys(Document result) throws IOException {
		List<MapRBaseESConverter.ConversionResult> convResults = new LinkedList<MapRBaseESConverter.ConversionResult>();
		// Same as the Result version, using the document's id string.
		convResults.add(new MapRBaseESConverter.ConversionResult(result.getIdString(), null, null));
		return convResults;
	}
	
	/**
	 * Called when the library is shutting down and no further events will be delivered.
	 */
	@Override
	public void close() throws IOException {
	}
}
