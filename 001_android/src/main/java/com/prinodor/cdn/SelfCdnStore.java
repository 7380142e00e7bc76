/*
 * Read and write pair for a host list, which PrefsCdnStore keeps in SharedPreferences.
 */
package com.prinodor.cdn;

import java.util.List;

/**
 * 自身域名列表的存储
 */
public interface SelfCdnStore {
    //按保存顺序返回新的可修改列表
    List<String> getHosts();

    void saveHosts(List<String> hosts);
}
