/*
 * Resolves lists of CDN hosts from a configuration service and sends requests through them, moving
 * to the next host when one fails. Each outgoing payload is built from a request bean as JSON,
 * encrypted by CdnCipher and encoded by EncodeUtil. Replies are decoded, decrypted and parsed back
 * into result beans. updateSelfAsync refreshes the service's own host list in the persistent
 * store. reqCdnHosts fetches per-key host lists into mCdnHosts and records the answering host, and
 * the sendAppRequest methods later route through those lists. Every request goes through
 * recursiveAsyncReq, which tries hosts in order asynchronously and reports failed hosts through
 * sendErrorReport.
 */
package com.prinodor.cdn;

import android.content.Context;
import android.util.Patterns;

import com.prinodor.cdn.bean.QueryRequest;
import com.prinodor.cdn.bean.QueryResult;
import com.prinodor.cdn.bean.ReportRequest;
import com.prinodor.cdn.bean.ReportResult;
import com.prinodor.cdn.util.CdnCipher;
import com.prinodor.cdn.util.EncodeUtil;
import com.prinodor.cdn.util.JsonUtil;
import com.prinodor.cdn.util.PrefsCdnStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Singleton holding the per-key host map, the ids of the last successful query and the host used
 * for failure reports; fields written from OkHttp callbacks are volatile.
 */
public class YayaCdn {
    private static final String TAG = "YayaCdn";

    //默认域名列表
    private static final List<String> DEF_CDN_HOSTS = new ArrayList<>(2);
    /**
     * Only used to build a template POST request; recursiveAsyncReq replaces its URL with one
     * built for each host, so only the method and body carry over.
     */
    private static final String EMPTY_URL = "http://s01.cdn.example:8083";
    /**
     * mAppId and mSdkId are set together only after a successful reqCdnHosts reply, and
     * sendAppRequest passes them on so failure reports carry the ids of that query.
     */
    private volatile String mAppId;
    private volatile String mSdkId;
    /**
     * Created lazily by defaultOkHttpClient and reused whenever a caller passes a null client.
     */
    private OkHttpClient mDefaultClient;
    private static YayaCdn instance;
    //保存的自身域名列表
    private SelfCdnStore mSelfCdnStore;
    //key对应的域名列表
    private volatile Map<String, List<String>> mCdnHosts;
    /**
     * Host that answered the last reqCdnHosts call; non-self failures are reported to it, and
     * sendErrorReport drops a report while it is still null.
     */
    private volatile String mReportHost;

    /**
     * Every construction appends both default hosts to the shared static list; getInstance
     * constructs only while instance is null.
     */
    private YayaCdn(Context context) {
        mSelfCdnStore = PrefsCdnStore.getInstance(context);
        DEF_CDN_HOSTS.add("s01.cdn.example");
        DEF_CDN_HOSTS.add("s02.cdn.example");
    }

    /**
     * The context is used only on the first call, to obtain the PrefsCdnStore; later calls return
     * the existing instance whatever context they pass.
     */
    public static YayaCdn getInstance(Context ctx) {
        if (instance == null) {
            instance = new YayaCdn(ctx);
        }
        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run at least once.
     */
    public static YayaCdn getInstance() {
        return instance;
    }

    /**
     * 更新自身的域名列表
     */
    public void updateSelfAsync(OkHttpClient client, final CdnCallback callback) {
        CdnLog.d(TAG, "updateSelfAsync");
        // Queries the self keys with a null appId, so the reply describes the service's own hosts
        // rather than an app's.
        QueryRequest queryRequest = QueryRequest.create(null, "YOUR_SDK_ID", CdnConstants.SELF_KEYS);
        String json;
        try {
            // Serialise, encrypt, then encode; json is reused to hold the encoded body, and any
            // failure here returns without calling the callback.
            json = JsonUtil.toJson(queryRequest);
            byte[] data = CdnCipher.getInstance().encrypt(json);
            String content = EncodeUtil.encode(data);
            CdnLog.v(TAG, "prepare post");
            CdnLog.v(TAG, json);
            CdnLog.v(TAG, content);
            json = content;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        final RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        // The fixed URL is checked only for form; the real target is set per host later.
        String url = EMPTY_URL;
        if (null == url) {
            CdnLog.d(TAG, "empty url is null");
            return;
        } else if (!Patterns.WEB_URL.matcher(url).matches()) {
            CdnLog.d(TAG, "empty url error:" + EMPTY_URL);
            return;
        }
        Request request;
        try {
            request = new Request.Builder().post(body).url(url).build();
        } catch (Exception e) {
            CdnLog.w(TAG, "cdn exception-0:" + e.getMessage());
            return;
        }
        if (request == null) {
            return;
        }
        // Stored hosts come first, then any default missing from them; e.g. stored [h1] becomes
        // [h1] followed by both defaults.
        List<String> hosts = getSelfCdnHosts();
        UrlFactory factory = new UrlFactory() {
            @Override
            public String createUrl(String host) {
                String url = "http://" + host + ":8083" + "/query/local/config";
                CdnLog.d(TAG, "url-1:" + url);
                return url;
            }
        };
        if (client == null) {
            client = defaultOkHttpClient();
        }
        // isSelf true collects failed hosts and reports them after a later host succeeds instead
        // of reporting each one at once.
        sendRequest(client, null, "YOUR_SDK_ID", CdnConstants.SELF_KEYS, hosts, factory, request, new CdnCallback() {
            @Override
            public void onAllHostsFailure() {
                if (callback != null) {
                    callback.onAllHostsFailure();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is read into a string before decoding.
                String source = response.body().string();
                CdnLog.d(TAG, "resolve response");
                CdnLog.v(TAG, source);
                try {
                    byte[] rawBytes = EncodeUtil.decode(source);
                    byte[] data = CdnCipher.getInstance().decrypt(rawBytes);
                    String json = new String(data, "utf-8");
                    CdnLog.v(TAG, json);

                    QueryResult result = JsonUtil.fromJson(json, QueryResult.class);

                    if (result.isSuccess()) {
                        //保存热备域名
                        Map<String, List<String>> rows = result.getData();
                        // Only the "dns_access" row is persisted; an empty map, a missing row or
                        // an empty row leaves the stored list unchanged.
                        List<String> saved = rows.isEmpty() ? null : rows.get("dns_access");
                        if (saved != null && !saved.isEmpty() && mSelfCdnStore != null) {
                            mSelfCdnStore.saveHosts(saved);
                        }
                        // The caller gets the response after its body has already been consumed
                        // here.
                        if (callback != null) {
                            callback.onResponse(call, response);
                        }
                    }
                    else {
                        if (callback != null) {
                            callback.onFailure(call, new IOException("fail result " + result.code));
                        }
                    }
                } catch (Exception e) {
                    CdnLog.e(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
                    if (callback != null) {
                        callback.onFailure(call, new IOException(e));
                    }
                }
                // Closed here because the wrapped callbacks only get a response whose body was
                // already read.
                response.close();
            }
        }, true);
    }

    /**
     * Returns null before any successful reqCdnHosts, or for a key absent from the last reply.
     */
    public List<String> getCdnHosts(String key) {
        if (mCdnHosts == null) {
            return null;
        }
        return mCdnHosts.get(key);
    }

    /**
     * Asks the self hosts for the host lists of the keys in list; on success the map, the ids and
     * the report host are stored for the sendAppRequest methods.
     */
    public void reqCdnHosts(OkHttpClient client, final String appId, final String sdkId, final List<String> list, final CdnCallback callback) {
        CdnLog.d(TAG, "getHostsForTargetApp " + appId + "," + sdkId);

        QueryRequest queryRequest = QueryRequest.create(appId, sdkId, list);

        String json;
        try {
            json = JsonUtil.toJson(queryRequest);
            byte[] data = CdnCipher.getInstance().encrypt(json);
            String content = EncodeUtil.encode(data);
            CdnLog.v(TAG, "prepare post");
            CdnLog.v(TAG, json);
            CdnLog.v(TAG, content);
            json = content;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        final RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        String url = EMPTY_URL;
        if (null == url) {
            CdnLog.d(TAG, "empty url is null");
            return;
        } else if (!Patterns.WEB_URL.matcher(url).matches()) {
            CdnLog.d(TAG, "empty url error:" + EMPTY_URL);
            return;
        }
        Request request;
        try {
            request = new Request.Builder().post(body).url(url).build();
        } catch (Exception e) {
            CdnLog.w(TAG, "cdn exception-1:" + e.getMessage());
            return;
        }
        if (request == null) {
            return;
        }
        // The query itself goes to the self hosts, not to the hosts of the requested keys.
        List<String> hosts = getSelfCdnHosts();
        UrlFactory factory = new UrlFactory() {
            @Override
            public String createUrl(String host) {
                String url = "http://" + host + ":8083" + "/query/local/config";
                CdnLog.d(TAG, "url-2:" + url);
                return url;
            }
        };
        if (client == null) {
            client = defaultOkHttpClient();
        }
        sendRequest(client, appId, sdkId, list, hosts, factory, request, new CdnCallback() {
            @Override
            public void onAllHostsFailure() {
                CdnLog.w(TAG, "onAllHostsFailure");
                if (callback != null) {
                    callback.onAllHostsFailure();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                CdnLog.w(TAG, "onFailure");
                if (callback != null) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Recorded before the body is parsed, so the report host is set even if decoding
                // or the result fails.
                mReportHost = call.request().url().host();

                String source = response.body().string();
                CdnLog.v(TAG, "resolve response");
                CdnLog.v(TAG, source);
                try {
                    byte[] rawBytes = EncodeUtil.decode(source);
                    byte[] data = CdnCipher.getInstance().decrypt(rawBytes);
                    String json = new String(data, "utf-8");
                    CdnLog.v(TAG, json);

                    QueryResult result = JsonUtil.fromJson(json, QueryResult.class);

                    if (result.isSuccess()) {
                        // Replaces the whole map, so keys missing from this reply are no longer
                        // known.
                        mCdnHosts = result.getData();
                        CdnLog.d(TAG, "cdnHosts " + mCdnHosts.toString());

                        // Ids are stored only on success; app requests made before that send null
                        // ids in their reports.
                        mSdkId = sdkId;
                        mAppId = appId;
                        if (callback != null) {
                            callback.onResponse(call, response);
                        }
                    }
                    else {
                        if (callback != null) {
                            callback.onFailure(call, new IOException("result " + result.code));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(call, new IOException(e));
                    }
                }
                response.close();
            }
        }, true);
    }

    /**
     * Tries the hosts cached for key in order; with no cached list, onAllHostsFailure fires at
     * once without a network call.
     */
    public void sendAppRequest(OkHttpClient client, final String key, UrlFactory factory, final Request request, final CdnCallback callback) {
        if (client == null) {
            client = defaultOkHttpClient();
        }
        List<String> list = new ArrayList<>();
        list.add(key);
        sendRequest(client, mAppId, mSdkId, list, getCdnHosts(key), factory, request, callback, false);
    }

    /**
     * defaultHost is tried first, then the cached hosts; e.g. default d with cached [a, b] tries
     * d, a, b. A null defaultHost is skipped by recursiveAsyncReq.
     */
    public void sendAppRequestHasDefaultHost(OkHttpClient client, final String defaultHost, final String key, UrlFactory factory, final Request request, final CdnCallback callback) {
        if (client == null) {
            client = defaultOkHttpClient();
        }

        List<String> list = new ArrayList<>();
        list.add(key);

        List<String> targetHosts = getCdnHosts(key);

        //默认域名排在最前
        List<String> hosts = new ArrayList<>();

        hosts.add(defaultHost);

        if (targetHosts != null) {
            hosts.addAll(targetHosts);
        }

        sendRequest(client, mAppId, mSdkId, list, hosts, factory, request, callback, false);
    }

    /**
     * When the store has hosts, the defaults missing from them are appended so they are tried
     * last; when it is empty, the shared default list itself is returned.
     */
    private List<String> getSelfCdnHosts() {
        CdnLog.d(TAG, "getCdnHosts");

        List<String> result = mSelfCdnStore.getHosts();
        if (result == null || result.isEmpty()) {
            CdnLog.d(TAG, "no saved cdn hosts, use default");
            result = DEF_CDN_HOSTS;
        } else {
            for (String h : DEF_CDN_HOSTS) {
                if (!result.contains(h)) {
                    result.add(h);
                }
            }
            CdnLog.d(TAG, result.toString());
        }
        return result;
    }

    private void sendRequest(final OkHttpClient client,
                             final String appId,
                             final String sdkId,
                             final List<String> list,
                             final List<String> domainList,
                             UrlFactory factory,
                             final Request request,
                             final CdnCallback callback,
                             final boolean isSelf) {
        // One failure list per sendRequest, shared by every step of the host chain so a success
        // can report all earlier failures.
        final List<FailedRecord> failedList = new LinkedList<>();
        recursiveAsyncReq(client,
                domainList,
                0, factory, request, callback, failedList, appId, sdkId, list, isSelf);
    }

    /**
     * 循环调用request
     */
    private void recursiveAsyncReq(final OkHttpClient client,
                                   final List<String> hosts,
                                   final int index,
                                   UrlFactory factory,
                                   final Request request,
                                   final CdnCallback callback,
                                   final List<FailedRecord> failList,
                                   final String appId,
                                   final String sdkId,
                                   final List<String> sdkList,
                                   final boolean isSelf) {
        // Each step handles hosts[index]; the next step starts directly for unusable hosts or from
        // the OkHttp callback, so after the first call the chain continues on the dispatcher
        // thread.
        CdnLog.d(TAG, "recursiveAsyncReq index=" + index);
        //域名池中没有可用的域名
        if (hosts == null || hosts.size() <= index) {
            CdnLog.e(TAG, "all hosts tried fail");
            //所有域名尝试失败
            callback.onAllHostsFailure();
            return;
        }
        final String host = hosts.get(index);
        // Null hosts are skipped without a network call or an onFailure callback.
        if (host == null) {
            recursiveAsyncReq(client, hosts, index + 1, factory, request, callback, failList, appId, sdkId, sdkList, isSelf);
            return;
        }
        String url = factory.createUrl(host);
        // URLs that are null or do not match Patterns.WEB_URL are skipped the same way.
        if (null == url) {
            CdnLog.d(TAG, "cdn url is null");
            recursiveAsyncReq(client, hosts, index + 1, factory, request, callback, failList, appId, sdkId, sdkList, isSelf);
            return;
        } else if (!Patterns.WEB_URL.matcher(url).matches()) {
            CdnLog.d(TAG, "cdn url error:" + url);
            recursiveAsyncReq(client, hosts, index + 1, factory, request, callback, failList, appId, sdkId, sdkList, isSelf);
            return;
        }
        Request hostRequest;
        try {
            // Keeps the template's method, headers and body and swaps only the URL.
            hostRequest = request.newBuilder().url(url).build();
        } catch (Exception e) {
            CdnLog.w(TAG, "cdn exception-2:" + e.getMessage());
            recursiveAsyncReq(client, hosts, index + 1, factory, request, callback, failList, appId, sdkId, sdkList, isSelf);
            return;
        }
        if (hostRequest == null) {
            return;
        }
        Call call = client.newCall(hostRequest);
        CdnLog.d(TAG, "use host : " + url);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CdnLog.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
                // onFailure runs for each failed host before the next is tried, so callers may see
                // several failures and then a success or onAllHostsFailure.
                callback.onFailure(call, e);
                //如果是自身域名出错了
                if (isSelf) {
                    // For self queries, the failed host is recorded once; the contains check
                    // depends on FailedRecord equality.
                    FailedRecord record = new FailedRecord(appId, sdkId, sdkList, host);
                    if (!failList.contains(record)) {
                        failList.add(record);
                    }
                }
                else {
                    // Non-self failures are reported at once to mReportHost, naming the host of
                    // the failed call.
                    String sdkIds = FailedRecord.keysText(sdkList);
                    CdnLog.e(TAG, "sendErr host = " + mReportHost + ", isSelf = " + isSelf);
                    sendErrorReport(client, mReportHost, appId, sdkId, sdkIds, call.request().url().host());
                }
                recursiveAsyncReq(client, hosts, index + 1, factory, request, callback, failList, appId, sdkId, sdkList, isSelf);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A status of 400 or more counts as a failure and moves on to the next host; any
                // lower code is passed to the caller.
                if (response.code() >= 400) {
                    onFailure(call, new IOException("status " + response.code()));
                    response.close();
                    return;
                }
                // A success ends the chain; the caller gets the open response and handles closing
                // it.
                callback.onResponse(call, response);
                //如果是自身的，并且失败列表不为空
                if (!failList.isEmpty() && isSelf) {
                    //获取成功请求的主机
                    String successHost = call.request().url().host();
                    CdnLog.e(TAG, "sendErr host = " + successHost + ", isSelf = " + isSelf);
                    //调用失败上报接口
                    for (FailedRecord record : failList) {
                        sendErrorReport(client, successHost, record.getAppId(), record.getSdkId(), record.getHosts(), record.getHost());
                    }
                }
            }
        });
    }

    /**
     * 连接成功的域名主机
     * 请求的目标appId
     * 这个sdkId
     * 请求的cdn hosts
     * 失败的host
     */
    private static void sendErrorReport(OkHttpClient client, String reportHost, String appId, String sdkId, String hosts, String host) {
        // Encrypts a ReportRequest the same way as the queries and posts it once to reportHost,
        // with no retry on other hosts; the result is only logged.
        CdnLog.i(TAG, "sendErrorReport " + appId + "," + sdkId + "," + hosts + "," + host);

        ReportRequest reportRequest = ReportRequest.create(appId, sdkId, hosts, host);
        String json = null;
        try {
            json = JsonUtil.toJson(reportRequest);
            byte[] data = CdnCipher.getInstance().encrypt(json);
            String content = EncodeUtil.encode(data);
            CdnLog.v(TAG, "prepare post");
            CdnLog.v(TAG, json);
            CdnLog.v(TAG, content);
            json = content;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        final UrlFactory factory = new UrlFactory() {
            @Override
            public String createUrl(String host) {
                String url = "http://" + host + ":8083" + "/report/config";
                CdnLog.d(TAG, "request url:" + url);
                return url;
            }
        };
        final RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        // Drops the report when no report host is known, e.g. a non-self failure before any
        // successful reqCdnHosts.
        if (reportHost == null) {
            return;
        }
        String url = factory.createUrl(reportHost);
        if (null == url) {
            CdnLog.d(TAG, "report url is null");
            return;
        } else if (!Patterns.WEB_URL.matcher(url).matches()) {
            CdnLog.d(TAG, "report url error:" + url);
            return;
        }
        Request request;
        try {
            request = new Request.Builder().post(body).url(url).build();
        } catch (Exception e) {
            CdnLog.w(TAG, "cdn exception-3:" + e.getMessage());
            return;
        }
        if (request == null) {
            return;
        }
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CdnLog.w(TAG, "send errReport fail : onAllHostsFailure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before decoding; a reply that fails to decode or decrypt is
                // logged and then ignored.
                String source = response.body().string();
                ReportResult result;
                try {
                    CdnLog.v(TAG, "resolve response");
                    CdnLog.v(TAG, source);
                    byte[] rawBytes = EncodeUtil.decode(source);
                    byte[] data = CdnCipher.getInstance().decrypt(rawBytes);
                    String json = new String(data, "utf-8");
                    result = JsonUtil.fromJson(json, ReportResult.class);
                    CdnLog.v(TAG, json);
                } catch (Exception e) {
                    CdnLog.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
                    CdnLog.w(TAG, "ErrReport response err");
                    return;
                }
                // Success and failure codes only differ in the log line; nothing is retried.
                if (result.isSuccess()) {
                    CdnLog.d(TAG, "ErrReport success");
                }
                else {
                    CdnLog.w(TAG, "ErrReport result " + result.code);
                }
                response.close();
            }
        });
    }

    /**
     * Created on first use with 10-second connect, read and write timeouts, then reused.
     */
    private OkHttpClient defaultOkHttpClient() {
        if (mDefaultClient == null) {
            mDefaultClient = new OkHttpClient.Builder()
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(10L, TimeUnit.SECONDS)
                    .writeTimeout(10L, TimeUnit.SECONDS)
                    .build();
        }
        return mDefaultClient;
    }

    /**
     * Switches CdnLog output globally for all instances.
     */
    public static void setLogEnable(boolean enable) {
        CdnLog.enabled = enable;
    }
}
