/*
 * Four list kinds with ids 0 to 3; Max is one past the highest id.
 */
package com.galvitor.fs.cldb;

public enum RRListType {
    Default(0),

    Masters(1),
    FirstReplicas(2),
    TailReplicas(3);

    public static final int Max = 4;

    private final int id;

    private RRListType(int id)
    {
        this.id = id;
    }
    public int id() { return id; }
}
