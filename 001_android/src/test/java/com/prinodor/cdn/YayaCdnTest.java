package com.prinodor.cdn;

import android.content.Context;

import com.prinodor.cdn.bean.ReportRequest;
import com.prinodor.cdn.stub.CdnConfigStub;
import com.prinodor.cdn.util.PrefsCdnStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class YayaCdnTest {
    private final Map<String, List<String>> table = new HashMap<>();
    private final OkHttpClient client = RecordingCallback.client().build();
    /**
     * /echo is not a config path, so the stub on port 8083 sends the "ping" body back.
     */
    private final UrlFactory app = host -> "http://" + host + ":8083/echo";
    private final Request ping = new Request.Builder().url("http://127.0.0.1")
            .post(RequestBody.create(MediaType.parse("text/plain"), "ping")).build();
    private Context context;
    private CdnConfigStub stub;
    private YayaCdn cdn;

    @Before
    public void setUp() throws Exception {
        table.put("dns_access", Collections.singletonList("127.0.0.1"));
        // img fails over from a dead host to a live one, while gone holds only the dead host and
        // so must fail outright.
        table.put("img", Arrays.asList("dead.cdn.example", "127.0.0.1"));
        table.put("gone", Collections.singletonList("dead.cdn.example"));
        table.put("api", Collections.singletonList("127.0.0.1"));
        stub = new CdnConfigStub(table);
        context = RuntimeEnvironment.getApplication();
        PrefsCdnStore.getInstance(context).saveHosts(Collections.<String>emptyList());
        YayaCdn.setLogEnable(true);
        cdn = YayaCdn.getInstance(context);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void updateSelfSavesDnsAccessHostsTriesThemFirstAndReportsDeadOwnHost() throws Exception {
        assertSame(cdn, YayaCdn.getInstance());
        RecordingCallback first = new RecordingCallback(false);
        cdn.updateSelfAsync(client, first);
        assertEquals("s02.cdn.example", first.await().answeredBy);
        assertEquals(Collections.singletonList("127.0.0.1"), PrefsCdnStore.getInstance(context).getHosts());
        assertEquals("dns_access", reportOf("s01.cdn.example").hosts);

        RecordingCallback second = new RecordingCallback(false);
        cdn.updateSelfAsync(client, second);
        assertEquals("127.0.0.1", second.await().answeredBy);
        assertTrue(second.failures.isEmpty());
    }

    /**
     * Keys absent from the table are left out of the stub's answer, so getCdnHosts gives null. The
     * garbling interceptor swaps the sealed body for plain text; the stub cannot open it and seals
     * a QueryResult still holding the default code -1, which reaches onFailure as "result -1" for
     * s02.
     */
    @Test
    public void reqCdnHostsKeepsTheHostListsAndAFailedResultReachesOnFailure() throws Exception {
        RecordingCallback ok = new RecordingCallback(false);
        cdn.reqCdnHosts(client, "app", "sdk", Arrays.asList("img", "unknown"), ok);
        ok.await();
        assertEquals(table.get("img"), cdn.getCdnHosts("img"));
        assertNull(cdn.getCdnHosts("unknown"));

        OkHttpClient garbling = RecordingCallback.client().addInterceptor(chain -> chain.proceed(chain.request()
                .newBuilder().post(RequestBody.create(null, "not sealed")).build())).build();
        RecordingCallback failed = new RecordingCallback(false);
        cdn.reqCdnHosts(garbling, "app", "sdk", Collections.singletonList("img"), failed);
        assertTrue(failed.failures.poll(20, TimeUnit.SECONDS).startsWith("s01.cdn.example:"));
        assertEquals("s02.cdn.example: result -1", failed.failures.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void sendAppRequestFailsOverReportsDeadHostsAndGivesUp() throws Exception {
        RecordingCallback hosts = new RecordingCallback(false);
        cdn.reqCdnHosts(client, "app", "sdk", Arrays.asList("img", "gone", "api"), hosts);
        hosts.await();

        RecordingCallback img = new RecordingCallback(true);
        cdn.sendAppRequest(client, "img", app, ping, img);
        assertEquals("ping", img.await().body);
        assertEquals("127.0.0.1", img.answeredBy);
        ReportRequest report = reportOf("dead.cdn.example");
        assertEquals(Arrays.asList("app", "sdk", "img"), Arrays.asList(report.appId, report.sdkId, report.hosts));

        RecordingCallback gone = new RecordingCallback(true);
        cdn.sendAppRequest(client, "gone", app, ping, gone);
        assertTrue(gone.await().allHostsFailed);

        OkHttpClient erring = client.newBuilder().addNetworkInterceptor(chain ->
                chain.proceed(chain.request()).newBuilder().code(503).build()).build();
        RecordingCallback error = new RecordingCallback(true);
        cdn.sendAppRequest(erring, "api", app, ping, error);
        assertTrue(error.await().allHostsFailed);
        // poll without a wait relies on onFailure having run before onAllHostsFailure released the
        // latch.
        assertEquals("127.0.0.1: status 503", error.failures.poll());
    }

    @Test
    public void sendAppRequestHasDefaultHostTriesTheDefaultFirst() throws Exception {
        RecordingCallback hosts = new RecordingCallback(false);
        cdn.reqCdnHosts(client, "app", "sdk", Collections.singletonList("img"), hosts);
        hosts.await();

        RecordingCallback call = new RecordingCallback(true);
        cdn.sendAppRequestHasDefaultHost(client, "default.cdn.example", "img", app, ping, call);
        assertEquals("127.0.0.1", call.await().answeredBy);
        assertTrue(call.failures.poll().startsWith("default.cdn.example:"));
        assertTrue(call.failures.poll().startsWith("dead.cdn.example:"));

        RecordingCallback malformed = new RecordingCallback(true);
        cdn.sendAppRequestHasDefaultHost(client, "bad host", "img", app, ping, malformed);
        assertEquals("127.0.0.1", malformed.await().answeredBy);
    }

    /**
     * ShadowLog.clear drops earlier entries, and each check runs as soon as sendAppRequest
     * returns, without awaiting, so it sees only what was logged under tag YayaCdn before
     * returning.
     */
    @Test
    public void logsOnlyWhileEnabled() throws Exception {
        YayaCdn.setLogEnable(false);
        ShadowLog.clear();
        cdn.sendAppRequest(client, "none", app, ping, new RecordingCallback(true));
        assertTrue(ShadowLog.getLogsForTag("YayaCdn").isEmpty());

        YayaCdn.setLogEnable(true);
        cdn.sendAppRequest(client, "none", app, ping, new RecordingCallback(true));
        assertFalse(ShadowLog.getLogsForTag("YayaCdn").isEmpty());
    }

    /** The report of a failed host that the stub received, skipping earlier ones. */
    private ReportRequest reportOf(String host) throws InterruptedException {
        // Each poll waits up to 20 seconds and consumes a report, so skipped ones are lost to
        // later calls; a timeout ends in AssertionError.
        for (ReportRequest r; (r = stub.reports.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (host.equals(r.host)) {
                return r;
            }
        }
        throw new AssertionError("no report of " + host);
    }
}
