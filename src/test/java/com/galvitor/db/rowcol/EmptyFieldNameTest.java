/*
 * Checks three refusals, each expected as an exception. Documents and mutations both refuse an
 * empty field name, even after a valid path was set. An int value cannot be encoded as a row key.
 */
package com.galvitor.db.rowcol;

import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;

import org.junit.Test;
import org.ojai.exceptions.EncodingException;

/** Paths and ids that cannot be stored are refused before any write. */
public class EmptyFieldNameTest {
  @Test(expected = IllegalArgumentException.class)
  public void emptyNameIsRefused() {
    new DBDocumentImpl().set("a.b", 1).set("", 2);
  }

  @Test(expected = IllegalArgumentException.class)
  public void emptyNameInAMutationIsRefused() {
    MapRDBImpl.newMutation().setOrReplace("a.d", true).setOrReplace("", 25);
  }

  @Test(expected = EncodingException.class)
  public void anIntCannotBeARowKey() {
    IdCodec.encodeAsBytes(new DBDocumentImpl().set("n", 5).getValue("n"));
  }
}
