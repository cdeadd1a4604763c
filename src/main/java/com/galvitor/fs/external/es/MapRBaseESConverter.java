/*
 * Defines the contract a converter fulfils for ESSink: it is initialized with a request builder,
 * index, type and mapping, then turns row, column, family and field deletes into lists of
 * ConversionResult. Put conversion and comparison live in the HBase and JSON sub-interfaces. Each
 * ConversionResult pairs a document key with an update or a delete request, and ESSink queues
 * these and sends them in bulk.
 */
package com.galvitor.fs.external.es;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.cluster.metadata.MappingMetaData;

public interface MapRBaseESConverter {

    abstract void init(RequestBuilder requestBuilder, String index,
            String type, MappingMetaData mapping) throws IOException;

    abstract List<ConversionResult> convertDelete(String key) throws IOException;

    abstract List<ConversionResult> convertColumnDelete(String key,
            String family, String column) throws IOException;

    abstract List<ConversionResult> convertColumnFamilyDelete(String key,
            String family) throws IOException;

    abstract List<ConversionResult> convertFieldDeletes(String key,
            List<String> fields)
            throws UnsupportedOperationException, IOException;

    // close and/or cleanup resources
    abstract void close() throws IOException;

    /**
     * ESSink sends the update request when it is non-null and the delete request otherwise, so a
     * result should carry one of the two; the key feeds the logged key range.
     */
    public static class ConversionResult
    {
        private String key;
        private UpdateRequest updateRequest;
        private DeleteRequest deleteRequest;

        public ConversionResult(String key) {
            this.key = key;
            this.updateRequest = null;
            this.deleteRequest = null;
        }

        public ConversionResult(String key, UpdateRequest updateRequest, DeleteRequest deleteRequest) {
            this.key = key;
            this.updateRequest = updateRequest;
            this.deleteRequest = deleteRequest;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setUpdateRequest(UpdateRequest updateRequest) {
            this.updateRequest = updateRequest;
        }

        public void setDeleteRequest(DeleteRequest deleteRequest) {
            this.deleteRequest = deleteRequest;
        }

        public String getKey() {
            return key;
        }

        public DeleteRequest getDeleteRequest() {
            return deleteRequest;
        }

        public UpdateRequest getUpdateRequest() {
            return updateRequest;
        }
    }
}
