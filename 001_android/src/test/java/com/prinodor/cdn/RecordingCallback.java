/*
 * Collects per-host failures and the final outcome of one YayaCdn call, and lets a test block
 * until that outcome. onFailure only queues a line, while onResponse and onAllHostsFailure release
 * a one-shot latch, so await returns on whichever final callback comes first.
 */
package com.prinodor.cdn;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/** Records what a YayaCdn call hands its callback, for the example and the tests. */
class RecordingCallback implements CdnCallback {
    /** Each failed try as "host: message", in order. */
    final BlockingQueue<String> failures = new LinkedBlockingQueue<>();
    /**
     * Host of the answering request; set on OkHttp's callback thread and read by the test after
     * await.
     */
    volatile String answeredBy;
    volatile String body;
    volatile boolean allHostsFailed;
    private final boolean readBody;
    private final CountDownLatch done = new CountDownLatch(1);

    /** readBody: false where YayaCdn has read the answer itself (its own config calls). */
    RecordingCallback(boolean readBody) {
        this.readBody = readBody;
    }

    /** A client whose Dns points s02.cdn.example at this machine and leaves other names to the system. */
    static OkHttpClient.Builder client() {
        // Returns the builder so tests can add interceptors before build(); the hosts the tests
        // expect to fail, such as dead.cdn.example, take the second branch.
        return new OkHttpClient.Builder().dns(host -> host.equals("s02.cdn.example")
                ? Collections.singletonList(InetAddress.getLoopbackAddress()) : Dns.SYSTEM.lookup(host));
    }

    RecordingCallback await() throws InterruptedException {
        // Gives up after 20 seconds with no final callback; returning this lets a test write
        // first.await().answeredBy.
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new IllegalStateException("no answer");
        }
        return this;
    }

    @Override
    public void onAllHostsFailure() {
        allHostsFailed = true;
        done.countDown();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        failures.add(call.request().url().host() + ": " + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        answeredBy = call.request().url().host();
        if (readBody) {
            body = response.body().string();
        }
        done.countDown();
    }
}
