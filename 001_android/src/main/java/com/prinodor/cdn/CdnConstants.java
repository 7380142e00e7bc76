/*
 * Supplies SELF_KEYS as an immutable one-element list, so adding to it throws.
 */
package com.prinodor.cdn;

import java.util.Collections;
import java.util.List;

public class CdnConstants {
    //自身域名列表的key
    public static final List<String> SELF_KEYS = Collections.singletonList("dns_access");
}
