/*
 * Wraps one cluster group configuration message so the CLI filter code can compare a filter
 * against it. For a given filter, getValueInFilter yields the filter's string value and
 * getValueInData yields the matching field of the wrapped configuration, both chosen by the
 * filter's field id.
 */
package com.galvitor.fs.cldb;

import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cli.proto.CLIProto;

class ClusterGroupConfFilterable implements Filterable {

    CLDBProto.ClusterGroupConf cgConf;
    ClusterGroupConfFilterable(CLDBProto.ClusterGroupConf cgc)
    {
        cgConf = cgc;
    }

    @Override
    public Object getValueInFilter(CLIProto.Filter filter) {
        // every supported field is filtered as a string
        switch (CLDBProto.ClusterGroupConfInfoFields.valueOf(filter.getFieldId())) {
            case cname:
            case clusterid:
            case cldbip:
            case apiip:
            case ccticket:
                return filter.getFieldVal().getValString();
            default:
                return null;
        }
    }

    @Override
    public Object getValueInData(CLIProto.Filter filter) {
        // Covers the same five fields as getValueInFilter, so any field that has a filter value
        // also has a data value; other ids give null on both sides.
        switch (CLDBProto.ClusterGroupConfInfoFields.valueOf(filter.getFieldId())) {
            case cname:
                return cgConf.getClusterName();
            case clusterid:
                return cgConf.getClusterId();
            case cldbip:
                return cgConf.getCldbIps();
            case apiip:
                return cgConf.getApiIps();
            case ccticket:
                return cgConf.getCcTicket();
            default:
                return null;
        }
    }
}
