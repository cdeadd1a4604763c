/*
 * Stores a document whose field holds an array nested inside an array, reads it back by id and
 * checks that a two-level field path reaches the inner element as a double.
 */
package com.galvitor.db.tests.tableops;

import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;

@Category(ClusterTest.class)
public class TestSetFromJsonString extends BaseTest {
  @Test
  public void setFromJsonStringTest() throws Exception {
    String key = "setFromJsonStringTest";
    String jsonString = "{ \"f1\" :[[30, 40, 50]]}";
    Document r  = MapRDBImpl.newDocument(jsonString);
    MapRDBTableImpl table = (MapRDBTableImpl)(DBTests.createOrReplaceTable("/tab1"));
    try {
      table.insertOrReplace(key, r);
      table.flush();
      Document d = table.findById(key);
      // For [[30, 40, 50]], f1[0] is the inner array and [1] its second element, 40; a delta of
      // 0.0 requires an exact match.
      Assert.assertEquals(40.0, d.getDouble("f1[0][1]"), 0.0);
    } finally {
      table.close();
    }
  }
}
