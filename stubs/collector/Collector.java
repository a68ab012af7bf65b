/*
 * Stand-in for the SDK's collector server, which can't be had here (see README). A small working
 * replacement on 127.0.0.1 (a free port): it answers the configuration and key URLs with what its
 * caller gave it and accepts the report posts, keeping each request, with batch bodies un-gzipped
 * into their length-prefixed records, for its caller to read.
 */
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class Collector {

    /** One received request. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;
        /** The records of a gzip batch body; empty for any other body. */
        public final List<Record> records;

        Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.records = readRecords(body);
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return String.join(", ", e.getValue());
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + " (" + body.length + " bytes"
                    + (records.isEmpty() ? "" : ", " + records.size() + " records: " + records) + ")";
        }
    }

    /** One length-prefixed record: version, type, JSON, data. */
    public static class Record {
        public final int version;
        public final int type;
        public final String json;
        public final byte[] data;

        Record(int version, int type, String json, byte[] data) {
            this.version = version;
            this.type = type;
            this.json = json;
            this.data = data;
        }

        public String dataText() {
            return new String(data, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return "{version " + version + ", type " + type + ", " + json + ", " + dataText() + "}";
        }
    }

    private final String configuration;
    private final String key;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private volatile int reportStatus = 200;
    private HttpServer server;

    public Collector(String configuration, String key) {
        this.configuration = configuration;
        this.key = key;
    }

    /** Starts listening and returns the base URL, e.g. http://127.0.0.1:40123 */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The status the report endpoint answers with from now on. */
    public void setReportStatus(int status) {
        reportStatus = status;
    }

    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The records of every batch received so far, in arrival order. */
    public List<Record> getRecords() {
        List<Record> all = new ArrayList<>();
        for (Request request : getRequests()) {
            all.addAll(request.records);
        }
        return all;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
                exchange.getRequestHeaders(), body));
        int status = 404;
        String answer = "";
        if (path.startsWith("/thickclient/configuration/")) {
            status = 200;
            answer = configuration;
        } else if (path.startsWith("/thickclient/key/")) {
            status = 200;
            answer = key;
        } else if (path.startsWith("/thickclient/report/")) {
            status = reportStatus;
            answer = "{}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static List<Record> readRecords(byte[] body) {
        List<Record> records = new ArrayList<>();
        if (body.length < 2 || (body[0] & 0xff) != 0x1f || (body[1] & 0xff) != 0x8b) {
            return records;
        }
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(body)))) {
            while (true) {
                int version;
                try {
                    version = in.readInt();
                } catch (EOFException end) {
                    break;
                }
                int type = in.readInt();
                byte[] json = new byte[in.readInt()];
                in.readFully(json);
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                records.add(new Record(version, type, new String(json, StandardCharsets.UTF_8), data));
            }
        } catch (IOException e) {
            // not a batch of records
        }
        return records;
    }
}
