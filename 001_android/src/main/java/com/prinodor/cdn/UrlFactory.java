/*
 * Maps each candidate host to the full URL requested for it.
 */
package com.prinodor.cdn;

/**
 * 根据域名生成请求地址
 */
public interface UrlFactory {
    String createUrl(String host);
}
