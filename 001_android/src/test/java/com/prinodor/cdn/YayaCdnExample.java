/*
 * Calls each public YayaCdn method once, in order, against a CdnConfigStub and prints the outcomes
 * rather than asserting them. Steps build on each other: updateSelfAsync saves the own hosts, and
 * reqCdnHosts fetches the img and api lists that the later sendAppRequest calls fail over through.
 */
package com.prinodor.cdn;

import android.content.Context;

import com.prinodor.cdn.bean.ReportRequest;
import com.prinodor.cdn.stub.CdnConfigStub;
import com.prinodor.cdn.util.JsonUtil;
import com.prinodor.cdn.util.PrefsCdnStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Runs every YayaCdn job against the stubs/ config server; Robolectric plays the host app.
 * mvn -q -pl 001_android test -Dtest=YayaCdnExample
 */
@RunWith(RobolectricTestRunner.class)
public class YayaCdnExample {
    @Test
    public void run() throws Exception {
        // Sends log output captured by Robolectric to stdout, so log lines appear between the >>>
        // steps.
        ShadowLog.stream = System.out;
        Map<String, List<String>> table = new HashMap<>();
        table.put("dns_access", Arrays.asList("127.0.0.1"));
        table.put("img", Arrays.asList("s01.cdn.example", "127.0.0.1"));
        table.put("api", Arrays.asList("127.0.0.1"));
        CdnConfigStub stub = new CdnConfigStub(table);
        OkHttpClient client = RecordingCallback.client().build();
        Context context = RuntimeEnvironment.getApplication();
        // Every host maps to port 8083, where the stub echoes the body on any path but its two
        // config paths.
        UrlFactory app = host -> "http://" + host + ":8083/app/echo";
        Request request = new Request.Builder().url("http://127.0.0.1")
                .post(RequestBody.create(MediaType.parse("text/plain"), "hello from the app")).build();
        try {
            YayaCdn.setLogEnable(true);
            YayaCdn cdn = YayaCdn.getInstance(context);
            print("1. getInstance(context), then getInstance() gives the same client: " + (YayaCdn.getInstance() == cdn));

            RecordingCallback self = new RecordingCallback(false);
            cdn.updateSelfAsync(client, self);
            print("2. updateSelfAsync: " + outcome(self.await()));
            print("   saved own hosts: " + PrefsCdnStore.getInstance(context).getHosts());
            // Waits up to 20 seconds and prints null if no report came; YayaCdnTest expects a
            // report of s01.cdn.example under the key dns_access.
            print("   stub received report: " + JsonUtil.toJson(report(stub)));

            RecordingCallback hosts = new RecordingCallback(false);
            cdn.reqCdnHosts(client, "demo-app", "demo-sdk", Arrays.asList("img", "api"), hosts);
            print("3. reqCdnHosts: " + outcome(hosts.await()));
            // Reads the lists kept from step 3; a key not returned by the stub gives null.
            print("   getCdnHosts(img) = " + cdn.getCdnHosts("img") + ", getCdnHosts(api) = " + cdn.getCdnHosts("api"));

            RecordingCallback img = new RecordingCallback(true);
            cdn.sendAppRequest(client, "img", app, request, img);
            print("4. sendAppRequest(img): " + outcome(img.await()) + ", echoed body: " + img.body);
            print("   stub received report: " + JsonUtil.toJson(report(stub)));

            RecordingCallback def = new RecordingCallback(true);
            cdn.sendAppRequestHasDefaultHost(client, "127.0.0.1", "img", app, request, def);
            print("5. sendAppRequestHasDefaultHost(127.0.0.1, img): " + outcome(def.await()) + ", echoed body: " + def.body);

            RecordingCallback unknown = new RecordingCallback(true);
            // video is absent from the table, so no list is held for it; await still throws after
            // 20 seconds if neither final callback comes.
            cdn.sendAppRequest(client, "video", app, request, unknown);
            print("6. sendAppRequest(video): " + outcome(unknown.await()));
        } finally {
            // Frees port 8083 even when a step throws, so the next CdnConfigStub can bind it.
            stub.stop();
        }
    }

    private static ReportRequest report(CdnConfigStub stub) throws InterruptedException {
        return stub.reports.poll(20, TimeUnit.SECONDS);
    }

    private static String outcome(RecordingCallback callback) {
        return (callback.allHostsFailed ? "onAllHostsFailure" : "answered by " + callback.answeredBy)
                + ", failed tries " + callback.failures;
    }

    private static void print(String line) {
        System.out.println(">>> " + line);
    }
}
