/*
 * Stand-in for the CDN config server, which cannot be had here (see README).
 * It listens on loopback port 8083 and answers from the key-to-hosts table it is given:
 * /query/local/config and /report/config take and answer bodies sealed with the SDK's own
 * CdnCipher, EncodeUtil and JsonUtil; any other path echoes the request body, standing in
 * for the app's own server.
 */
package com.prinodor.cdn.stub;

import com.prinodor.cdn.bean.QueryRequest;
import com.prinodor.cdn.bean.QueryResult;
import com.prinodor.cdn.bean.ReportRequest;
import com.prinodor.cdn.bean.ReportResult;
import com.prinodor.cdn.util.CdnCipher;
import com.prinodor.cdn.util.EncodeUtil;
import com.prinodor.cdn.util.JsonUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CdnConfigStub {
    public static final int PORT = 8083;
    /** The reports received, in order. */
    public final BlockingQueue<ReportRequest> reports = new LinkedBlockingQueue<>();
    private final Map<String, List<String>> table;
    private final HttpServer server;

    public CdnConfigStub(Map<String, List<String>> table) throws IOException {
        this.table = table;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        String answer = body;
        if (path.equals("/query/local/config")) {
            answer = seal(query(body));
        } else if (path.equals("/report/config")) {
            answer = seal(report(body));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private QueryResult query(String body) {
        QueryResult result = new QueryResult();
        try {
            QueryRequest request = open(body, QueryRequest.class);
            result.data = new HashMap<>();
            for (String key : request.keys) {
                if (table.containsKey(key)) {
                    result.data.put(key, table.get(key));
                }
            }
            result.code = ReportResult.SUCCESS;
        } catch (Exception e) {
            System.out.println("stub: cannot decode query: " + e);
        }
        return result;
    }

    private ReportResult report(String body) {
        ReportResult result = new ReportResult();
        try {
            ReportRequest request = open(body, ReportRequest.class);
            System.out.println("stub: report " + JsonUtil.toJson(request));
            reports.add(request);
            result.code = ReportResult.SUCCESS;
        } catch (Exception e) {
            System.out.println("stub: cannot decode report: " + e);
        }
        return result;
    }

    private static <T> T open(String body, Class<T> type) throws Exception {
        byte[] json = CdnCipher.getInstance().decrypt(EncodeUtil.decode(body));
        return JsonUtil.fromJson(new String(json, StandardCharsets.UTF_8), type);
    }

    private static String seal(Object result) {
        try {
            return EncodeUtil.encode(CdnCipher.getInstance().encrypt(JsonUtil.toJson(result)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
