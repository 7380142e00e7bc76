/*
 * Value object for one failed host, holding an app id, an sdk id, the requested keys flattened to
 * one text, and the host; the hosts field carries that key text, not host names. Flattening in the
 * constructor lets equals and hashCode compare plain strings over all four fields, so records for
 * the same request and host match in hash-based collections.
 */
package com.prinodor.cdn;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * 失败的自身域名，成功后上报
 */
public class FailedRecord {
    private final String appId;
    private final String sdkId;
    private final String hosts;
    private final String host;

    public FailedRecord(String appId, String sdkId, List<String> keys, String host) {
        this.appId = appId;
        this.sdkId = sdkId;
        this.hosts = keysText(keys);
        this.host = host;
    }

    //上报的key：一个时原样，多个时为 [a, b]
    static String keysText(List<String> keys) {
        if (keys == null || keys.isEmpty()) {
            return null;
        }
        return keys.size() == 1 ? keys.get(0) : Arrays.toString(keys.toArray());
    }

    public String getAppId() {
        return appId;
    }

    public String getSdkId() {
        return sdkId;
    }

    public String getHosts() {
        return hosts;
    }

    public String getHost() {
        return host;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FailedRecord)) return false;
        FailedRecord r = (FailedRecord) o;
        return Objects.equals(appId, r.appId) && Objects.equals(sdkId, r.sdkId)
                && Objects.equals(hosts, r.hosts) && Objects.equals(host, r.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, sdkId, hosts, host);
    }
}
