/*
 * Status code plus per-key host lists; data stays null when the JSON omits it.
 */
package com.prinodor.cdn.bean;

import java.util.List;
import java.util.Map;

public class QueryResult extends ReportResult {
    //key对应的域名列表
    public Map<String, List<String>> data;

    public Map<String, List<String>> getData() {
        return data;
    }
}
