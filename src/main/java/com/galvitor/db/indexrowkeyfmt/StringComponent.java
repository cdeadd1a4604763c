package com.galvitor.db.indexrowkeyfmt;

import java.io.UnsupportedEncodingException;

/**
 * String component: the UTF-8 bytes of the string, encoded as a byte array under the string marker.
 */
public class StringComponent extends ByteArrayComponent {

  StringComponent(byte[] value, boolean descendingOrder) {
    super(value, value.length, descendingOrder, IndexRowKeyComponent.STRING);
  }

  @Override
  public String getString() throws UnsupportedEncodingException {
    return new String(value_, "UTF-8");
  }
}
