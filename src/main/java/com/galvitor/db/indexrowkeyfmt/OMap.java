/*
 * Wraps an arbitrary map object in one public field, stored as given.
 */
package com.galvitor.db.indexrowkeyfmt;

public class OMap 
{
   public Object map_;
   
   OMap(Object map)
   {
      map_ = map;
   }
}
