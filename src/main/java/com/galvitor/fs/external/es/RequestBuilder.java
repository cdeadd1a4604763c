/*
 * Source of update request builders that ESSink hands to converters in init, supplied by the
 * client handle.
 */
package com.galvitor.fs.external.es;

import java.io.IOException;

import org.elasticsearch.action.update.UpdateRequestBuilder;

public interface RequestBuilder {
    public UpdateRequestBuilder createUpdateRequestBuilder(
            String index, String type, String id) throws IOException;
}
