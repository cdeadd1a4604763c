package com.galvitor.db.tests.tableops;
import com.galvitor.db.MetaTable;
import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;
import java.util.Iterator;
import java.util.List;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

// This class contains tests that exercise secondary index functionality. 
@Category( ClusterTest.class )
public class TestIndexTable extends BaseTest {

  /**
   * Shared by all tests here. The cast tests reuse row keys such as fromInt and fromNull, so a
   * later test's update replaces field a in those rows.
   */
  private static Table table;

  // Involves tests which have casting  between different primitive data types  
  @Test
  public void testCastCompositeIndexesString() throws Exception {
    // The millisecond suffix gives each run its own index name, so repeated runs do not ask for
    // the same index twice.
    String i1 = "TestIndexTable-testCastCompIndexesString-"+Long.toString(System.currentTimeMillis());
    // create composite index cast to string type.
    IndexDesc i1Desc = createIndex(table,i1,"'$CAST(a@STRING),$CAST(b@STRING),$CAST(c@STRING(8)'",null);

    // insert all the different types
    DocumentMutation mut = MapRDBImpl.newMutation();
    
    /* Insert simple int field types */
    mut.setOrReplace("a",1234).setOrReplace("b",56).setOrReplace("c", 111122223);  
    // The index holds a, b and c as $0, $1 and $2. c is cast to STRING(8) and keeps only its first
    // 8 characters, so 111122223 becomes "11112222".
    table.update("k1",mut);
    // mut is reused, so each setOrReplace here replaces what the previous row set for that field
    // before the next update.
    mut.setOrReplace("a",1).setOrReplace("b", 2345678).setOrReplace("c", 12345678);  
    table.update("k2",mut);
    
    /* Insert float-boolean field types */
    mut.setOrReplace("a",1.2345678901234567890e35f).setOrReplace("b", false).setOrReplace("c", true);  
    // A float keeps about 7 significant digits, so a is indexed as "1.2345679e+35".
    table.update("k3",mut);
    
    /* Insert boolean -  string field types */
    mut.setOrReplace("a",true).setOrReplace("b", "bval").setOrReplace("c", "stringlengthmorethan8");  
    // The 8-character limit cuts c to "stringle".
    table.update("k4",mut);
    
    /* Insert long - double field types */
    mut.setOrReplace("a",Long.MAX_VALUE).setOrReplace("b", 1.2345678901234567890e35).setOrReplace("c", 1.2345678901234567890e35);  
    // Long.MAX_VALUE is indexed as "9223372036854775807". The double b keeps 17 significant
    // digits, "1.2345678901234568e+35", and c is cut to "1.234567".
    table.update("k5",mut);
    
    /* Insert byte type */
    mut.setOrReplace("a",Bytes.toByteBuffer("testStringA")).setOrReplace("b", Bytes.toByteBuffer("testStringB")).setOrReplace("c", Bytes.toByteBuffer("testStringC"));  
    // Binary values are indexed as their text, and c becomes "testStri".
    table.update("k6",mut);
   
    /* Insert Date field types */
    ODate date1 = ODate.parse("1977-05-20");
    ODate date2 = ODate.parse("2006-02-07");
    // Dates are indexed as yyyy-MM-dd, so the 8-character c is "2006-02-".
    mut.setOrReplace("a",date1).setOrReplace("b", date2).setOrReplace("c", date2);  
    table.update("days",mut);
    
	/* Insert Time field types */
    OTime t1 = OTime.parse("09:01:39.001");
    OTime t2 = OTime.parse("23:59:25.234");
    // Times are indexed as HH:mm:ss.SSS, so the 8-character c is "23:59:25".
    mut.setOrReplace("a",t1).setOrReplace("b", t2).setOrReplace("c", t2);  
    table.update("times",mut);

    /* Insert timestamp field types */
    OTimestamp ts1 = OTimestamp.parse("2017-06-17T13:30:05.999Z");
    OTimestamp ts2 = OTimestamp.parse("1947-08-15T00:05:59.156Z");
    // The 8-character c is "1947-08-".
    mut.setOrReplace("a",ts1).setOrReplace("b", ts2).setOrReplace("c", ts2);  
    table.update("timestamps",mut);

    /* Insert null field type */
    mut.setNull("a").setNull("b");
    // Only a and b are nulled. c is not touched, so this mutation still carries the c value last
    // set on mut.
    table.update("null",mut);

    // flush the table.
    table.flush();

    // Do not execute query before flushing out all data to the index table!
    DBTests.waitForIndexFlush(table.getPath());

    // Open the index table to check if keys are inserted correctly
    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    // Used only to ask for scan ranges on the first query of the test. Later queries go straight
    // to the index table.
    MetaTable indexMetaTable = indexTable.getMetaTable();

    QueryCondition qc;
    Iterator<Document> dsItr;
    Document doc;
    List<ScanRange> scanRanges;
    QueryCondition userCond;
    QueryCondition finalCond;

    // Test:05 INT or LONG case. Expect Scan range
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "1234").build();
    // Only this first query checks that the condition on $0 maps onto index scan ranges.
    scanRanges = indexMetaTable.getScanRanges(qc);
    Assert.assertNotNull(scanRanges);
     
    userCond = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "1234").build();
    // get(0) needs at least one range. An empty list would throw IndexOutOfBoundsException here,
    // which assertNotNull does not guard against. ANDing the range condition with the user
    // condition limits the find to rows inside that range.
    finalCond = MapRDBImpl.newCondition().and().condition(userCond).condition(scanRanges.get(0).getCondition()).close().build();
    dsItr = indexTable.find(finalCond).iterator();
    // next() throws NoSuchElementException when nothing matched, so a missing index entry fails
    // here. The hasNext check below then requires exactly one match.
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    // Index rows keep the source row key as their id.
    Assert.assertEquals("k1",doc.getIdString());
    Assert.assertEquals("56",doc.getString("$1"));
    Assert.assertEquals("11112222",doc.getString("$2"));
    
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "1").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("k2",doc.getIdString());
    Assert.assertEquals("2345678",doc.getString("$1"));
    Assert.assertEquals("12345678",doc.getString("$2"));

    // Test:06 FLOAT, BOOLEAN  Expect JSONfied strings
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "1.2345679e+35").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("k3",doc.getIdString());
    Assert.assertEquals("false",doc.getString("$1"));
    Assert.assertEquals("true",doc.getString("$2"));

    // Test:07 Boolean, String Expect JSONfied strings.
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "true").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("k4",doc.getIdString());
    Assert.assertEquals("bval",doc.getString("$1"));
    Assert.assertEquals("stringle",doc.getString("$2"));

    // Test:08 INTerger or LONG, DOUBLE Expect String 
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "9223372036854775807").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("k5",doc.getIdString());
    Assert.assertEquals("1.2345678901234568e+35",doc.getString("$1"));
    Assert.assertEquals("1.234567",doc.getString("$2"));

    // Test:09 BYTE Expect string
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "testStringA");
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("k6",doc.getIdString());
    Assert.assertEquals("testStringB",doc.getString("$1"));
    Assert.assertEquals("testStri",doc.getString("$2"));

    // Test:10 Date Expect only "yyyy-MM-dd" 
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "1977-05-20").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("days",doc.getIdString());
    Assert.assertEquals("2006-02-07",doc.getString("$1"));
    Assert.assertEquals("2006-02-",doc.getString("$2"));

    // Test:11 Time Expect only "HH:mm:ss.SSS" 
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "09:01:39.001").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("times",doc.getIdString());
    Assert.assertEquals("23:59:25.234",doc.getString("$1"));
    Assert.assertEquals("23:59:25",doc.getString("$2"));

    // Test:12 Timestamp
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "2017-06-17T13:30:05.999Z").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("timestamps",doc.getIdString());
    Assert.assertEquals("1947-08-15T00:06:00.-844Z",doc.getString("$1"));
    Assert.assertEquals("1947-08-",doc.getString("$2"));

    // Test:13 Null 
    qc = MapRDBImpl.newCondition().typeOf("$0", Value.Type.NULL).build();
    // A null field stays NULL in the index despite the cast. It is found with typeOf, not with an
    // EQUAL on a value.
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("null",doc.getIdString());
    Assert.assertEquals(Value.Type.NULL,doc.getValue("$1").getType());

  }

  // Involves tests which have casting to timestamp datatypes.
  // This tests casting from INT/LONG/STRING/TIMESTAMP/DATE/BINARY/NULL
  @Test
  public void testCastToTimestamp() throws Exception {
    String i1 = "TestIndexTable-testCastToTimestamp-"+Long.toString(System.currentTimeMillis());
    // create index and cast to timestamp type.
    IndexDesc i1Desc = createIndex(table,i1,"'$CAST(a@TIMESTAMP)'",null);

    // insert all the different types
    DocumentMutation mut = MapRDBImpl.newMutation();
    // An int is read as milliseconds since the epoch. 732000 ms is 12 min 12 s, so it is indexed
    // as 1970-01-01T00:12:12.000Z.
    mut.setOrReplace("a",732000);
    table.update("fromInt",mut);

    /* This records translates to "2017-06-17T12:12:12.456Z" */
    mut = MapRDBImpl.newMutation();
    // 1497701532456 ms is 17334 whole days, which lands on 2017-06-17, plus 43932.456 s, which is
    // 12:12:12.456.
    mut.setOrReplace("a",1497701532456L);
    table.update("fromLong",mut);

    // Each row gets a fresh mutation, so nothing set for the previous row carries over.
    mut = MapRDBImpl.newMutation();
    // A string with a space between date and time is parsed as UTC, giving
    // 2006-02-07T12:36:02.750Z.
    mut.setOrReplace("a","2006-02-07 12:36:02.750");
    table.update("fromString",mut);

    OTimestamp ts = OTimestamp.parse("1977-01-02T04:59:59.267Z");
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a",ts);
    table.update("fromTimestamp",mut);

    ODate date = ODate.parse("1977-05-20");
    mut = MapRDBImpl.newMutation();
    // A date becomes midnight UTC of that day, 1977-05-20T00:00:00.000Z.
    mut.setOrReplace("a",date);
    table.update("fromDate",mut);

    mut = MapRDBImpl.newMutation();
    // The bytes hold the timestamp as text and are parsed like the string case, giving
    // 2020-12-31T20:20:20.020Z.
    mut.setOrReplace("a",Bytes.toByteBuffer("2020-12-31 20:20:20.020"));
    table.update("fromBinary",mut);

    mut = MapRDBImpl.newMutation();
    mut.setNull("a");
    table.update("fromNull",mut);

    // flush the table.
    table.flush();

    // Do not execute query before flushing out all data to the index table!
    DBTests.waitForIndexFlush(table.getPath());

    // Open the index table to check if keys are inserted correctly
    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    MetaTable indexMetaTable = indexTable.getMetaTable();

    QueryCondition qc;
    Iterator<Document> dsItr;
    Document doc;
    List<ScanRange> scanRanges;
    QueryCondition userCond;
    QueryCondition finalCond;

    // Test:01 Expect int
    OTimestamp ts1 = OTimestamp.parse("1970-01-01T00:12:12.000Z");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, ts1).build();
    scanRanges = indexMetaTable.getScanRanges(qc);
    Assert.assertNotNull(scanRanges);
     
    userCond = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, ts1).build();
    finalCond = MapRDBImpl.newCondition().and().condition(userCond).condition(scanRanges.get(0).getCondition()).close().build();
    dsItr = indexTable.find(finalCond).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromInt",doc.getIdString());
    
    // Test:02 Expect Timestamp
    ts1 = OTimestamp.parse("2017-06-17T12:12:12.456Z");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, ts1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromLong",doc.getIdString());

    // Test:03 Expect TS
    ts1 = OTimestamp.parse("2006-02-07T12:36:02.750Z");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, ts1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromString",doc.getIdString());

    // Test:04 TimestampASJSONTAG Expect
    ts1 = OTimestamp.parse("1977-01-02T04:59:59.267Z");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, ts1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromTimestamp",doc.getIdString());

    // Test:07 DATEASJSONTAG
    ts1 = OTimestamp.parse("1977-05-20T00:00:00.000Z");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, ts1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromDate",doc.getIdString());

    // Test:08 BINARY
    ts1 = OTimestamp.parse("2020-12-31T20:20:20.020Z");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, ts1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromBinary",doc.getIdString());

    // Test:09 Null 
    qc = MapRDBImpl.newCondition().typeOf("$0", Value.Type.NULL).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromNull",doc.getIdString());

  }

  // Involves tests which have casting to time datatypes.
  // This tests casting from INT/LONG/STRING/TIMESTAMP/DATE/TIME/NULL
  @Test
  public void testCastToTime() throws Exception {
    String i1 = "TestIndexTable-testCastToTime-"+Long.toString(System.currentTimeMillis());
    // create index and cast to time type.
    IndexDesc i1Desc = createIndex(table,i1,"'$CAST(a@TIME)'",null);

    // insert all the different types
    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a",100000);
    table.update("fromInt",mut);

    /* This records translates to "23:30:40.123" */
    mut = MapRDBImpl.newMutation();
    // 84640123 ms is 23 h (82800000) plus 30 min (1800000) plus 40123 ms, hence 23:30:40.123.
    mut.setOrReplace("a",84640123L);
    table.update("fromLong",mut);

    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a","10:01:02.750");
    table.update("fromString",mut);

    OTimestamp ts = OTimestamp.parse("1977-01-02T04:59:59.267Z");
    mut = MapRDBImpl.newMutation();
    // A timestamp keeps only its UTC time of day, 04:59:59.267.
    mut.setOrReplace("a",ts);
    table.update("fromTimestamp",mut);

    ODate date = ODate.parse("1977-05-20");
    mut = MapRDBImpl.newMutation();
    // A date has no time part, so it becomes 00:00:00.000.
    mut.setOrReplace("a",date);
    table.update("fromDate",mut);

    OTime t1;
    t1 = OTime.parse("12:00:00.000");
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a",t1);
    table.update("fromTime",mut);

    mut = MapRDBImpl.newMutation();
    mut.setNull("a");
    table.update("fromNull",mut);

    // flush the table.
    table.flush();

    // Do not execute query before flushing out all data to the index table!
    DBTests.waitForIndexFlush(table.getPath());

    // Open the index table to check if keys are inserted correctly
    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    MetaTable indexMetaTable = indexTable.getMetaTable();

    QueryCondition qc;
    Iterator<Document> dsItr;
    Document doc;
    List<ScanRange> scanRanges;
    QueryCondition userCond;
    QueryCondition finalCond;

    // Test:01 Expect int 100000/1000 => 100.000 => 00:01:40
    OTime time1 = OTime.parse("00:01:40.000");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    scanRanges = indexMetaTable.getScanRanges(qc);
    Assert.assertNotNull(scanRanges);
     
    userCond = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    finalCond = MapRDBImpl.newCondition().and().condition(userCond).condition(scanRanges.get(0).getCondition()).close().build();
    dsItr = indexTable.find(finalCond).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromInt",doc.getIdString());
    
    // Test:02 Expect Time
    time1 = OTime.parse("23:30:40.123");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromLong",doc.getIdString());

    // Test:03 Expect Time
    time1 = OTime.parse("10:01:02.750");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromString",doc.getIdString());

    // Test:04 TimestampASJSONTAG Expect
    time1 = OTime.parse("04:59:59.267");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromTimestamp",doc.getIdString());

    // Test:05 DATEASJSONTAG
    time1 = OTime.parse("00:00:00.000");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromDate",doc.getIdString());

    // Test:06 TIMEASJSONTAG
    time1 = OTime.parse("12:00:00.000");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromTime",doc.getIdString());

    // Test:09 Null 
    qc = MapRDBImpl.newCondition().typeOf("$0", Value.Type.NULL).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromNull",doc.getIdString());

  }

  // Involves tests which have casting to date datatypes.
  // This tests casting from INT/LONG/STRING/TIMESTAMP/DATE/NULL
  @Test
  public void testCastToDate() throws Exception {
    String i1 = "TestIndexTable-testCastToDate-"+Long.toString(System.currentTimeMillis());
    // create index and cast to date type.
    IndexDesc i1Desc = createIndex(table,i1,"'$CAST(a@DATE)'",null);

    // insert all the different types
    DocumentMutation mut = MapRDBImpl.newMutation();
    // 100000 ms is less than one day (86400000 ms), so it falls on 1970-01-01.
    mut.setOrReplace("a",100000);
    table.update("fromInt",mut);

    /* This records translates to "2017-06-16" */
    mut = MapRDBImpl.newMutation();
    // 1497651277000 ms is 2017-06-16T22:14:37Z. The cast drops the time of day.
    mut.setOrReplace("a",1497651277000L);
    table.update("fromLong",mut);

    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a","2000-12-31");
    table.update("fromString",mut);

    OTimestamp ts = OTimestamp.parse("1977-01-02T04:30:45.267Z");
    mut = MapRDBImpl.newMutation();
    // Only the UTC date part is kept, 1977-01-02.
    mut.setOrReplace("a",ts);
    table.update("fromTimestamp",mut);

    ODate date = ODate.parse("1977-05-20");
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a",date);
    table.update("fromDate",mut);

    mut = MapRDBImpl.newMutation();
    mut.setNull("a");
    table.update("fromNull",mut);

    // flush the table.
    table.flush();

    // Do not execute query before flushing out all data to the index table!
    DBTests.waitForIndexFlush(table.getPath());

    // Open the index table to check if keys are inserted correctly
    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    MetaTable indexMetaTable = indexTable.getMetaTable();

    QueryCondition qc;
    Iterator<Document> dsItr;
    Document doc;
    List<ScanRange> scanRanges;
    QueryCondition userCond;
    QueryCondition finalCond;

    // Test:01 Expect Date 1970-01-01
    ODate date1 = ODate.parse("1970-01-01");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, date1).build();
    scanRanges = indexMetaTable.getScanRanges(qc);
    Assert.assertNotNull(scanRanges);
     
    userCond = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, date1).build();
    finalCond = MapRDBImpl.newCondition().and().condition(userCond).condition(scanRanges.get(0).getCondition()).close().build();
    dsItr = indexTable.find(finalCond).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromInt",doc.getIdString());
    
    // Test:02 Expect 2017-06-16
    date1 = ODate.parse("2017-06-16");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, date1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromLong",doc.getIdString());

    // Test:03 Expect date
    date1 = ODate.parse("2000-12-31");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, date1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromString",doc.getIdString());

    // Test:04 Date 
    date1 = ODate.parse("1977-01-02");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, date1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromTimestamp",doc.getIdString());

    // Test:07 DATEASJSONTAG
    date1 = ODate.parse("1977-05-20");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, date1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromDate",doc.getIdString());

    // Test:09 Null 
    qc = MapRDBImpl.newCondition().typeOf("$0", Value.Type.NULL).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromNull",doc.getIdString());

  }
}
