package com.galvitor.fs;

import org.apache.hadoop.fs.Path;

/**
 * Builds a path from a parent and child names added one at a time:
 * {@code new PathBuilder(new Path("/a")).add("b").add("c").build()} is /a/b/c.
 */
public class PathBuilder {
  private Path path;

  public PathBuilder(Path parent) {
    this.path = parent;
  }

  public PathBuilder add(String child) {
    path = new Path(path, child);
    return this;
  }

  public Path build() {
    return path;
  }
}
