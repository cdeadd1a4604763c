/*
 * Holds one shared MASTGatewayConfiguration: the synchronized factory builds it on the first call
 * and returns that instance afterwards, ignoring later Properties.
 */
package com.galvitor.fs.mastgateway.conf;

import java.io.IOException;
import java.util.Properties;

public class MASTGatewayConfigurationHolder
{
    private static MASTGatewayConfiguration s_instance;

    /**
     * Returns null until getInstance(Properties) has run once.
     */
    public static MASTGatewayConfiguration getInstance()
    {
            return s_instance;
    }

    public static synchronized MASTGatewayConfiguration getInstance(Properties props) throws IOException {
        if(s_instance == null) {
            s_instance = new MASTGatewayConfiguration(props);
            return(s_instance);
        } else {
            return(s_instance);
        }
    }

}
