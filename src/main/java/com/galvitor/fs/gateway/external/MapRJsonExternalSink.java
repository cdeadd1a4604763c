package com.galvitor.fs.gateway.external;

import org.ojai.Document;

/**
 * JSON sinks. A document's field deletes are sent before its update.
 */
public interface MapRJsonExternalSink extends MapRBaseExternalSink
{
  // Applies the changes in the document to the destination
  public void update(Document result)
      throws MapRExternalSinkException;

  // Compares the changes in the document and determines
  // if it needs to be replicated or not
  public boolean compare(Document result)
      throws MapRExternalSinkException;
}
