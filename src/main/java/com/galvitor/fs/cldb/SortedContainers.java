package com.galvitor.fs.cldb;

/**
 * An object tagged with the storage pool it belongs to, so that lists of them can be grouped and
 * sorted by storage pool. Two entries are equal when both the pool and the object are.
 */
public class SortedContainers<T> {
  private final String spid;
  private final T obj;

  public SortedContainers(String spid, T obj) {
    this.spid = spid;
    this.obj = obj;
  }

  public String getSpid() {
    return spid;
  }

  public T getObj() {
    return obj;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SortedContainers)) {
      return false;
    }
    SortedContainers<?> other = (SortedContainers<?>) o;
    return (spid == null ? other.spid == null : spid.equals(other.spid))
        && (obj == null ? other.obj == null : obj.equals(other.obj));
  }

  @Override
  public int hashCode() {
    return (spid == null ? 0 : spid.hashCode()) * 31 + (obj == null ? 0 : obj.hashCode());
  }
}
