/*
 * Checks the JSON text an AuditRecord produces. One test fills in an ACL change and reads each
 * field back, including a timestamp under $date that ends in Z and a properties array with one
 * entry per change. The other turns key-value pairs into top-level fields with setKeyValuesSR and
 * checks that clear empties the record. Both parse the output with one shared Jackson mapper, so
 * malformed JSON fails a test as surely as a wrong value does.
 */
package com.galvitor.baseutils.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

public class AuditRecordTest {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  @Test
  public void recordTextCarriesOperationAndChanges() throws Exception {
    AuditRecord r = new AuditRecord();
    r.init("10.0.0.5");
    r.setOp(AuditRecord.Op.aclModify);
    r.setResource("vol1");
    r.setUid(1000);
    r.setValues("volumeName", "vol1", "vol2");
    // The id 20 shows up as the property name gid:20, and the null old value leaves oldValue out
    // of that entry, as the last assertion expects.
    r.addKeyValue(new AclKeyValue(20, null, "\"dump\"", false));
    r.setStatus(22);

    JsonNode n = MAPPER.readTree(r.toString());
    assertEquals("aclModify", n.get("operation").asText());
    assertEquals("vol1", n.get("resource").asText());
    assertEquals(1000, n.get("uid").asInt());
    assertEquals("10.0.0.5", n.get("clientip").asText());
    assertEquals(22, n.get("status").asInt());
    assertTrue(n.get("timestamp").get("$date").asText().endsWith("Z"));
    JsonNode props = n.get("properties");
    // setValues adds the volumeName change first and the ACL pair comes second, in the order they
    // were added.
    assertEquals(2, props.size());
    assertEquals("volumeName", props.get(0).get("property").asText());
    assertEquals("vol1", props.get(0).get("oldValue").asText());
    assertEquals("vol2", props.get(0).get("newValue").asText());
    assertEquals("gid:20", props.get(1).get("property").asText());
    assertFalse("a missing old value is left out", props.get(1).has("oldValue"));
  }

  @Test
  public void simpleRecordFlattensValuesAndClearResets() throws Exception {
    AuditRecord r = new AuditRecord();
    r.setOp(AuditRecord.Op.addVirtualIps);
    r.addKeyValue(new KeyValue("virtuaIpBegin", "", "10.1.1.1"));
    // With setKeyValuesSR on, each pair becomes a top-level field named by its key, and no
    // properties array is written.
    r.setKeyValuesSR(true);
    r.setForceAudit(true);
    JsonNode n = MAPPER.readTree(r.toJson());
    assertEquals("10.1.1.1", n.get("virtuaIpBegin").asText());
    assertFalse(n.has("properties"));

    // clear turns forceAudit off, sets uid back to -1, and drops both the operation and the pairs,
    // as the assertions after it check.
    r.clear();
    assertFalse(r.getForceAudit());
    assertEquals(-1, r.getUid());
    n = MAPPER.readTree(r.toJson());
    assertFalse(n.has("operation"));
    assertFalse(n.has("virtuaIpBegin"));
  }
}
