/*
 * Status reply whose code stays -1, read as failure, until set to SUCCESS.
 */
package com.prinodor.cdn.bean;

public class ReportResult {
    public static final int SUCCESS = 0;

    public int code = -1;

    public boolean isSuccess() {
        return code == SUCCESS;
    }
}
