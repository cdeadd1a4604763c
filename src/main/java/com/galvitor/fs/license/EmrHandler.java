/*
 * Asks an instance-controller endpoint which product types it supports, and returns the first
 * listed entry that matches one of five known EMR product names. The response must be JSON holding
 * a supportedProducts array. Matching ignores case, and the value is returned exactly as sent.
 */
package com.galvitor.fs.license;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class EmrHandler {

    private static final Logger LOG = LogManager.getLogger(EmrHandler.class);

    public static final String EMR_M3 = "mapr-m3";
    public static final String EMR_M5 = "mapr-m5";
    public static final String EMR_M5H = "mapr-m5h";
    public static final String EMR_M7 = "mapr-m7";
    public static final String EMR_H7 = "mapr-h7";
    //Query the instance controller for the supported product type
    public static String getEmrString(String amazonLicenseUri) {
        HttpClient httpClient = new DefaultHttpClient();

        try {
            final HttpGet httpGet = new HttpGet(amazonLicenseUri);
            final ResponseHandler<String> responseHandler = new BasicResponseHandler();
            final String responseBody = httpClient.execute(httpGet,
                    responseHandler);
            // An empty body yields null. Null is also the result when no entry matches or when any
            // step throws.
            if (responseBody == null || responseBody.isEmpty()) {
                if (LOG.isErrorEnabled()) {
                    LOG.error("Null/Empty body in response");
                }
                return null;
            }

            JSONObject obj = new JSONObject(responseBody);

            // A missing array makes getJSONArray throw, which lands in the catch below.
            // BasicResponseHandler likewise throws for status codes of 300 and above.
            JSONArray arr = obj.getJSONArray("supportedProducts");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    String val = arr.getString(i);
                    if (val != null && !val.isEmpty()) {
                        if (val.equalsIgnoreCase(EMR_M3)
                                || val.equalsIgnoreCase(EMR_M5)
                                || val.equalsIgnoreCase(EMR_M5H)
                                || val.equalsIgnoreCase(EMR_M7)
                                || val.equalsIgnoreCase(EMR_H7)) {
                            return val;
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Exception while talking to instance controller ", e);
            }
        } finally {
            // Runs on every exit path, including the early returns, so each call shuts down its
            // own client's connection manager.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }
}
