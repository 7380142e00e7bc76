/*
 * Gson-serialized query for the host lists of the given keys; create keeps the caller's list
 * itself, not a copy.
 */
package com.prinodor.cdn.bean;

import java.util.List;

public class QueryRequest {
    public String appId;
    public String sdkId;
    public List<String> keys;

    public static QueryRequest create(String appId, String sdkId, List<String> keys) {
        QueryRequest r = new QueryRequest();
        r.appId = appId;
        r.sdkId = sdkId;
        r.keys = keys;
        return r;
    }
}
