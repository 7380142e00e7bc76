/*
 * onFailure receives each failed host; onResponse or onAllHostsFailure then ends the call.
 */
package com.prinodor.cdn;

import okhttp3.Callback;

/**
 * 请求回调，所有域名都失败时回调 onAllHostsFailure
 */
public interface CdnCallback extends Callback {
    void onAllHostsFailure();
}
