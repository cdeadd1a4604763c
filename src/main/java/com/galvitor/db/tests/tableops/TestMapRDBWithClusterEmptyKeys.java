/*
 * Checks that an empty string used as a field name is rejected with IllegalArgumentException. The
 * empty name appears at the top level, inside a nested document, inside a list value, in several
 * sub-documents and in a mutation path. Each test arms the ExpectedException rule just before the
 * step that uses the empty name. The first such exception ends the test and counts as a pass, so
 * the insert, flush and find calls that follow run only if nothing was thrown. In that case the
 * test fails at its end.
 */
package com.galvitor.db.tests.tableops;

import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.ExpectedException;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class TestMapRDBWithClusterEmptyKeys extends BaseTest {
	private static final Logger _logger = LoggerFactory.getLogger(TestMapRDBWithClusterEmptyKeys.class);
	private static final String TEST_NAME = TestMapRDBWithClusterEmptyKeys.class.getSimpleName();

	/**
	 * Starts with no expectation; each test arms it with expect() before the step meant to throw.
	 */
	@Rule
	public ExpectedException thrown = ExpectedException.none();

	@Test
	public void testSimple() throws IOException, InterruptedException  {
		String tableName = "testSimple" + "-" + TEST_NAME;
		Table t = DBTests.createOrReplaceTable(tableName);
		Document putRec = new DBDocumentImpl();
		// Armed before the chained set, so a throw from either set("a.b", 1) or set("", 2) passes
		// the test.
		thrown.expect(IllegalArgumentException.class);
		putRec.set("a.b", 1).set("", 2);
		t.insertOrReplace("KEY", putRec);
		t.flush();
		t.findById("KEY");
		t.find().iterator();
		// Find with iterator
		Iterator<Document> iterator = t.find().iterator();
		while (iterator.hasNext()) {
			Document d = iterator.next();
		}
	}

	@Test
	public void testNestedMapEmptyKeys() throws IOException, InterruptedException {
		String tableName = "testNestedEmptyKeys" + "-" + TEST_NAME;
		Table t = DBTests.createOrReplaceTable(tableName);
		Document putRec = new DBDocumentImpl();
		putRec.set("a.b", 1);
		thrown.expect(IllegalArgumentException.class);
		// The empty key sits inside a nested document; if this line throws, put2 is never attached
		// to putRec.
		Document put2 = new DBDocumentImpl().set("", "empty.empty");
		putRec.set("", put2);
		t.insertOrReplace("KEY", putRec);
		t.flush();
		t.findById("KEY");
		t.find().iterator();
		// Find with iterator
		Iterator<Document> iterator = t.find().iterator();
		while (iterator.hasNext()) {
			Document d = iterator.next();
		}
	}

	@Test
	public void testNestedArrayEmptyKeys() throws IOException, InterruptedException {
		// Uses the same table name as testNestedMapEmptyKeys, relying on createOrReplaceTable to
		// give each test a fresh table.
		String tableName = "testNestedEmptyKeys" + "-" + TEST_NAME;
		Table t = DBTests.createOrReplaceTable(tableName);
		Document putRec = new DBDocumentImpl();
		putRec.set("a.b", 1);
		List<String> l = new ArrayList<String>();
		l.add("empty");
		thrown.expect(IllegalArgumentException.class);
		// A list value stored under an empty top-level key.
		putRec.set("", l);
		t.insertOrReplace("KEY", putRec);
		t.flush();
		t.findById("KEY");
		t.find().iterator();
		// Find with iterator
		Iterator<Document> iterator = t.find().iterator();
		while (iterator.hasNext()) {
			Document d = iterator.next();
		}
	}

	@Test
	public void testMultipleEmptyKeys() throws IOException, InterruptedException {
		String tableName = "testMultipleEmptyKeys" + "-" + TEST_NAME;
		Table t = DBTests.createOrReplaceTable(tableName);
		Document putRec = new DBDocumentImpl();
		putRec.set("a", 1);
		List<String> l = new ArrayList<String>();
		l.add("array-empty");
		Document putList = new DBDocumentImpl();
		thrown.expect(IllegalArgumentException.class);
		// A throw here ends the test, so the second expect and the putMap document below are only
		// reached if this call succeeds.
		putList.set("", l);
		putRec.set("b", putList);
		thrown.expect(IllegalArgumentException.class);
		Document putMap = new DBDocumentImpl().set("", "map-empty");
		putRec.set("c", putMap);
		t.insertOrReplace("KEY", putRec);
		t.flush();
		t.findById("KEY");
		t.find().iterator();
		// Find with iterator
		Iterator<Document> iterator = t.find().iterator();
		while (iterator.hasNext()) {
			Document d = iterator.next();
		}
	}

	@Test
	public void testLargeDocumentEmptyKeys() throws IOException, InterruptedException {
		String tableName = "testLargeDocumentEmptyKeys" + "-" + TEST_NAME;
		Table t = DBTests.createOrReplaceTable(tableName);
		for (int i = 0; i < 10; i++) {
			// Add data.
			Document d = MapRDBImpl.newDocument().set("_id", "blank-" + i).set("a", "A")
					.set("b.c.d.e.f", "alpha");
			// Armed inside the loop, so a throw in iteration 0 ends the test before any insert or
			// query runs.
			thrown.expect(IllegalArgumentException.class);
			Document d2 = MapRDBImpl.newDocument().set("", "<empty>");
			d.set("b.c.e", d2);
			t.insertOrReplace(d);
		}
		t.flush();

		QueryCondition c = MapRDBImpl.newCondition().is("a", QueryCondition.Op.EQUAL, "A").build();
		DocumentStream rs = t.find(c, "b.c"); 

		// Reached only if no document construction threw; exceptions while iterating are printed,
		// not rethrown.
		try {
			Iterator<Document> iter = rs.iterator();
			while (iter.hasNext()) {
				Document doc = iter.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Test
	public void testEmptyKeysWithMutation() throws Exception {
		String tableName = "testEmptyKeysWithMutation" + "-" + TEST_NAME;
		Table t = DBTests.createOrReplaceTable(tableName);
		// Stores a valid document as id1 so the mutation below has an existing record to update.
		Document doc = MapRDBImpl.newDocument().set("a.b", 1).set("a.c", "hello");
		t.insertOrReplace("id1", doc);
		t.flush();
		// Mutation
		DocumentMutation m = MapRDBImpl.newMutation(); 
		// Armed before the chained mutation, so a throw from any of the three calls passes, and
		// update() is never reached.
		thrown.expect(IllegalArgumentException.class);
		m.setOrReplace("a.d", true). 
		increment("a.b", 1). 
		setOrReplace("", 25); 
		t.update("id1", m); 
		t.flush();
		Iterator<Document> iterator = t.find().iterator();
		while (iterator.hasNext()) {
			Document d = iterator.next();
		}
	}

}
