/*
 * Extends the base converter with HBase Result handling: converting puts, listing the ES keys for
 * a row, and comparing a row with the fetched ES documents.
 */
package com.galvitor.fs.external.es;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.client.Result;
import org.elasticsearch.action.get.GetResponse;

public interface MapRESConverter extends MapRBaseESConverter {

    abstract List<ConversionResult> convertPut(Result hbaseResult)
            throws IOException;

    abstract boolean compareRows(Result hbaseResult,
            List<GetResponse> esResponse) throws IOException;

    abstract List<ConversionResult> getESKeys(Result hbaseResult)
            throws IOException;

}
