/*
 * Buffers one sink's pending ES requests together with the byte count of their update documents
 * and the smallest and largest keys seen, which ESSink uses to decide and log flushes. init must
 * be called before use because the queue starts null.
 */
package com.galvitor.fs.external.es;

import com.galvitor.fs.external.es.MapRBaseESConverter.ConversionResult;

import java.util.LinkedList;
import java.util.Queue;

class RequestQContext
{
    public Queue<ConversionResult> requestQ; // saved ES requests buffered for committing
    public long outStandingBytes; // size of buffered update requests
    public ESStats avgResponseTime;
    public String minKey = null;
    public String maxKey = null;

    public RequestQContext ()
    {
    }

    public void init () {
        requestQ = new LinkedList<ConversionResult>();
        outStandingBytes = 0;
        avgResponseTime = new ESStats("responseTime", 100, 0.25);
    }

    /**
     * Leaves avgResponseTime untouched, so only init creates a fresh one.
     */
    public void reset ()
    {
        requestQ.clear();
        outStandingBytes = 0;
        maxKey = null;
        minKey = null;
    }

    /**
     * Uses lexicographic String order; for keys b, a, c in turn this leaves minKey a and maxKey c.
     * The else-if holds because a key above maxKey cannot be below minKey.
     */
    public void updateKeys (String key)
    {
        if ((minKey == null) && (maxKey == null)) {
            maxKey = key;
            minKey = key;
        } else {
            if (key.compareTo(maxKey) > 0) {
                maxKey = key;
            } else if (key.compareTo(minKey) < 0){
                minKey = key;
            }
        }
    }

    public String minKey ()
    {
        return minKey;
    }

    public String maxKey ()
    {
        return maxKey;
    }

}
