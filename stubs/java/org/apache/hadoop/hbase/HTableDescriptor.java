// Stand-in for the vendor's path-aware HBase table descriptor (stock HBase rejects path names): a table's path, its families and its key/value settings.
package org.apache.hadoop.hbase;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Keeps a table's name, families and settings; it accepts any name, such as a path, where HBase's
 * descriptor validates names and throws IllegalArgumentException.
 */
public class HTableDescriptor {
  private String name;
  private final Map<String, HColumnDescriptor> families = new TreeMap<String, HColumnDescriptor>();
  private final Map<ImmutableBytesWritable, ImmutableBytesWritable> values =
      new TreeMap<ImmutableBytesWritable, ImmutableBytesWritable>();

  public HTableDescriptor() {
  }

  public HTableDescriptor(byte[] name) {
    setName(name);
  }

  public HTableDescriptor(HTableDescriptor desc) {
    name = desc.name;
    for (HColumnDescriptor f : desc.getColumnFamilies()) addFamily(new HColumnDescriptor(f));
    values.putAll(desc.values);
  }

  public void setName(byte[] name) {
    this.name = Bytes.toString(name);
  }

  public String getNameAsString() {
    return name;
  }

  public void addFamily(HColumnDescriptor family) {
    families.put(family.getNameAsString(), family);
  }

  public HColumnDescriptor[] getColumnFamilies() {
    return new ArrayList<HColumnDescriptor>(families.values()).toArray(new HColumnDescriptor[0]);
  }

  public Map<ImmutableBytesWritable, ImmutableBytesWritable> getValues() {
    return values;
  }

  public void setValue(String key, String value) {
    values.put(new ImmutableBytesWritable(Bytes.toBytes(key)), new ImmutableBytesWritable(Bytes.toBytes(value)));
  }
}
