// Stand-in for the monitoring server of the bundled agent (com.elnetec.*; the Dynatrace plugin's UEMURL, not
// reachable here): a local HTTP server on loopback (port 0). It answers every request (configuration beacon,
// event data, crash post) with the configuration line as ServerResponseProcessor parses it,
// "dynaTrace.c4(version,active,timeoutSec,lc,crash,err)", under a status code the run may change, and keeps
// what it receives: the beacons, the decoded `info` data split into its records, and the crash posts with
// the crash.log of their zip.
//
//   MonitoringServer server = MonitoringServer.start(MonitoringServer.ACTIVE);
//   ElnetecUEM.startup(context, "MyApp", server.url(), true, null);   // or UEMURL = server.url()
//   ...
//   server.records();  server.crashes();  server.setAnswer(200, "dynaTrace.c4(3,0,120,1,1,1)");
//   server.stop();
package com.melbevan.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class MonitoringServer extends LoopbackServer {
    /** Protocol 3, monitoring on, 120 s send timeout, lifecycle, crash and error data allowed. */
    public static final String ACTIVE = "dynaTrace.c4(3,1,120,1,1,1)";

    /** A crash post: the decoded `crash` parameter (the crash record and the segments) and crash.log. */
    public static final class CrashPost {
        public final String data;
        public final String log;

        CrashPost(String data, String log) {
            this.data = data;
            this.log = log;
        }
    }

    private int status = 200;
    private String answer;
    private int requests = 0;
    private final List<String> beacons = new ArrayList<>();
    private final List<String> infos = new ArrayList<>();
    private final List<Map<String, String>> records = new ArrayList<>();
    private final List<CrashPost> crashes = new ArrayList<>();

    private MonitoringServer(String answer) throws IOException {
        super("/");
        this.answer = answer;
    }

    /** Starts a server on a free loopback port that answers with the given configuration line. */
    public static MonitoringServer start(String answer) throws IOException {
        MonitoringServer server = new MonitoringServer(answer);
        server.http.start();
        return server;
    }

    /** The agent's server URL (the startup URL / UEMURL). */
    public String url() {
        return root();
    }

    /** Every later request is answered with this status and line. */
    public synchronized void setAnswer(int status, String line) {
        this.status = status;
        this.answer = line;
    }

    public synchronized int requestCount() {
        return requests;
    }

    /** The decoded `status` parameters of the configuration beacons. */
    public synchronized List<String> beacons() {
        return new ArrayList<>(beacons);
    }

    /** The decoded `info` parameters of the event requests, one per request. */
    public synchronized List<String> infos() {
        return new ArrayList<>(infos);
    }

    /** Every "{o:x|k:v|...}" record of the event requests, as its fields (key "o" holds the kind x). */
    public synchronized List<Map<String, String>> records() {
        return new ArrayList<>(records);
    }

    public synchronized List<CrashPost> crashes() {
        return new ArrayList<>(crashes);
    }

    /** Waits until the server has answered at least n requests; false if that takes over timeoutMs. */
    public synchronized boolean awaitRequests(int n, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (requests < n) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        int code;
        String reply;
        synchronized (this) {
            if (query.containsKey("crash")) {
                crashes.add(new CrashPost(query.get("crash"), crashLog(body)));
            } else if (query.containsKey("info")) {
                String info = query.get("info");
                infos.add(info);
                records.addAll(parseRecords(info));
            } else if (query.containsKey("status")) {
                beacons.add(query.get("status"));
            }
            code = status;
            reply = answer;
        }
        reply(exchange, code, "text/plain", reply);
        synchronized (this) {
            requests++;
            notifyAll();
        }
    }

    /** Splits "{o:c|...}{o:a|a:Name|...}" into its records; values are escaped, so '|', ':' and '}' delimit. */
    static List<Map<String, String>> parseRecords(String info) {
        List<Map<String, String>> out = new ArrayList<>();
        int start = info.indexOf('{');
        while (start >= 0) {
            int end = info.indexOf('}', start);
            if (end < 0) {
                break;
            }
            Map<String, String> fields = new LinkedHashMap<>();
            for (String field : info.substring(start + 1, end).split("\\|")) {
                int colon = field.indexOf(':');
                if (colon > 0) {
                    // the kind comes first; a later "o" (the premium thread id) does not replace it
                    fields.putIfAbsent(field.substring(0, colon), field.substring(colon + 1));
                }
            }
            out.add(fields);
            start = info.indexOf('{', end);
        }
        return out;
    }

    private static String crashLog(byte[] body) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("crash.log")) {
                    return new String(readAll(zip), StandardCharsets.UTF_8);
                }
            }
        }
        return new String(body, StandardCharsets.UTF_8);
    }
}
