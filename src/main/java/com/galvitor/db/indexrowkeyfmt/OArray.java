/*
 * Wraps an arbitrary array object in one public field, stored as given.
 */
package com.galvitor.db.indexrowkeyfmt;

public class OArray 
{
   public Object array_;
   
   OArray(Object array)
   {
      array_ = array;
   }
}
