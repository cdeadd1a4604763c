/*
 * Extends the base converter for OJAI documents, with put conversion, key extraction and
 * comparison against fetched ES documents.
 */
package com.galvitor.fs.external.es;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.get.GetResponse;
import org.ojai.Document;

public interface MapRJsonESConverter extends MapRBaseESConverter {

    abstract List<ConversionResult> convertPut(Document jsonDoc)
            throws IOException;

    abstract boolean compareRows(Document jsonDoc,
            List<GetResponse> esResponse) throws IOException;

    abstract List<ConversionResult> getESKeys(Document doc)
            throws IOException;

}
