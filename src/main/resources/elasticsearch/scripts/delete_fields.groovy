// Update script of the ES sink: removes each field in deleteFields from the document; a field is a list of path components or a dotted path. Missing fields are skipped.
for (field in deleteFields) {
  def parts = field instanceof List ? field : field.tokenize('.')
  def node = ctx.get('_source')
  for (int i = 0; i < parts.size() - 1 && node instanceof Map; i++) {
    node = node.get(parts.get(i))
  }
  if (node instanceof Map) {
    node.remove(parts.get(parts.size() - 1))
  }
}
