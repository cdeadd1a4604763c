/*
 * Builds an index description with one descending indexed field and one functional covered field.
 * It then parses its toString output as JSON to check the field names, sort order, flags and index
 * name it reports.
 */
package com.galvitor.fs.tables.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvitor.fs.tables.IndexFieldDesc.Order;
import org.junit.Test;

public class IndexDescImplTest {
  @Test
  public void describesItselfAsJson() throws Exception {
    IndexDescImpl desc = new IndexDescImpl.Builder()
        .addIndexedField(new IndexFieldDescImpl("a.b", Order.Desc, false))
        .addCoveredFields(new IndexFieldDescImpl("c", Order.None, true))
        .setUnique(true).setIndexName("idx1").build();
    JsonNode json = new ObjectMapper().readTree(desc.toString());
    assertEquals("a.b", json.get("indexedFields").get(0).get("fieldName").asText());
    assertEquals("Desc", json.get("indexedFields").get(0).get("sortOrder").asText());
    assertTrue(json.get("coveredFields").get(0).get("isFunctional").asBoolean());
    assertTrue(json.get("isUnique").asBoolean());
    assertEquals("idx1", json.get("indexName").asText());
    // No system name was set in the builder, so the JSON must carry an explicit null key; a
    // missing key would make get return null and isNull throw.
    assertTrue(json.get("systemName").isNull());
  }
}
