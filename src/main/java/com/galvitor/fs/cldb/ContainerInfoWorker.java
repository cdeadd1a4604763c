package com.galvitor.fs.cldb;

import com.galvitor.fs.proto.Common;

import java.util.Comparator;
import java.util.List;

/**
 * Need to subclass this and implement process and getCid functions.
 *
 * @param <T> The object containing a container id.
 */
public abstract class ContainerInfoWorker<T> implements Comparator<SortedContainers<T>> {
    public abstract boolean process(int cid, String spid, T m,
            Common.Server server, List<MutableContainerInfo> cList,
            List<String> staleVids);
    public abstract int getCid(T m);

    @Override
    public int compare(SortedContainers<T> obj1, SortedContainers<T> obj2) {
        if (obj1 == obj2 || obj1.equals(obj2)) {
            return 0;
        }
        T t1 = obj1.getObj();
        T t2 = obj2.getObj();
        if (t1 == t2 || t1.equals(t2)) {
            return 0;
        }
        // Sorts by ascending cid. Objects that are not equal but have the same cid compare as 0.
        return (getCid(t1) - getCid(t2));
    }
}
