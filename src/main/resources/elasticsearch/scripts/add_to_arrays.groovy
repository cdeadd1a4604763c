// Update script of the ES sink: appends each list in appendData to the array at its dotted path in the document (missing maps and arrays are created, a single value becomes an array).
for (entry in appendData.entrySet()) {
  def parts = entry.getKey().tokenize('.')
  def node = ctx.get('_source')
  for (int i = 0; i < parts.size() - 1; i++) {
    if (!(node.get(parts.get(i)) instanceof Map)) {
      node.put(parts.get(i), new HashMap())
    }
    node = node.get(parts.get(i))
  }
  def last = parts.get(parts.size() - 1)
  def old = node.get(last)
  def list = new ArrayList()
  if (old instanceof List) {
    list.addAll(old)
  } else if (old != null) {
    list.add(old)
  }
  list.addAll(entry.getValue())
  node.put(last, list)
}
