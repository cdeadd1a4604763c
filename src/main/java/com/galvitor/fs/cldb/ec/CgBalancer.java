/*
 * Declares an empty public class that has no fields or methods.
 */
package com.galvitor.fs.cldb.ec;


public class CgBalancer {


}
