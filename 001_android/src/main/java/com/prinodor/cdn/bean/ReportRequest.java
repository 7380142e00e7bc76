/*
 * Gson body reporting one failed host; hosts takes key text as FailedRecord.keysText builds it,
 * such as "img" or "[img, api]".
 */
package com.prinodor.cdn.bean;

public class ReportRequest {
    public String appId;
    public String sdkId;
    //请求的key
    public String hosts;
    //失败的host
    public String host;

    public static ReportRequest create(String appId, String sdkId, String hosts, String host) {
        ReportRequest r = new ReportRequest();
        r.appId = appId;
        r.sdkId = sdkId;
        r.hosts = hosts;
        r.host = host;
        return r;
    }
}
