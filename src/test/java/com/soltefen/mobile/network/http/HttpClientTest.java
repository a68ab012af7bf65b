/*
 * Runs a raw loopback HTTP server on a daemon thread and checks the client built by
 * DefaultHttpClientFactory against it. The server records each request's headers and body and
 * answers with the current answer plus a cookie. The request context supplies a referrer and reads
 * cookies from the same cookie store the client is built with, so a cookie set by one response
 * shows up on the next request. The last test instead sends batches through a Transport to a
 * Collector and checks which status each failure reports.
 */
package com.soltefen.mobile.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.soltefen.mobile.network.statistics.RequestStatistics;
import com.soltefen.mobile.service.ServiceRegistry;
import com.soltefen.mobile.transport.Transport;
import com.soltefen.mobile.transport.TransportFactory;
import com.soltefen.mobile.transport.TransportSettings;
import com.soltefen.mobile.transport.config.Settings;
import com.soltefen.mobile.transport.http.ConnectionFactory;
import com.soltefen.mobile.transport.http.DefaultHttpClientFactory;
import com.soltefen.mobile.transport.support.DeviceStateProvider;

import collector.Collector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The HTTP client the transport's factory makes, against a local server; then the send
 * faults as the transport reports them.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private final Settings settings = new Settings();
    private final TransportSettings.Params params = new TransportSettings.Params(null, "k", 5000);
    /**
     * The cookie is read from the params' configuration, the same one the client is created with,
     * so it reflects what earlier responses stored.
     */
    private final HttpClient.RequestContext context = new HttpClient.RequestContext() {
        @Override
        public String getReferrer() {
            return "corr=1";
        }

        @Override
        public String getCookie() {
            return params.getConfiguration().getCookieStore().getCookieHeader();
        }
    };
    private ServerSocket server;
    private String url;
    /**
     * Written by the server thread and read by the test thread, hence volatile.
     */
    private volatile List<String> received;
    private volatile String receivedBody;
    private volatile String answer = "hello";

    /**
     * A raw HTTP server: it answers every request with a cookie, spelling "Set-Cookie" as
     * collectors do (com.sun.net.httpserver would send "Set-cookie").
     */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the socket is bound to loopback only, with a
        // backlog of 50.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                // Connections are served one at a time and closed after each. Once stopServer
                // closes the server socket, the loop condition sees it closed and stops.
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException ignored) {
                    // closed
                }
            }
        });
        // As a daemon, the thread does not keep the JVM alive while it is blocked in accept.
        thread.setDaemon(true);
        thread.start();
        url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort() + "/";
    }

    private void serve(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        List<String> headers = new ArrayList<>();
        int length = 0;
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            headers.add(line);
            if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                // The prefix "content-length:" is 15 characters long, so the number starts at
                // index 15.
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        char[] body = new char[length];
        for (int n = 0; n < length; n += in.read(body, n, length - n)) {
            // reads the body
        }
        received = headers;
        receivedBody = new String(body);
        // The answer is written as ISO-8859-1, one byte per character, so answer.length() matches
        // the byte count sent in Content-Length.
        socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nSet-Cookie: sid=YWI=; Path=/; HttpOnly\r\nContent-Length: "
                + answer.length() + "\r\nConnection: close\r\n\r\n" + answer).getBytes(StandardCharsets.ISO_8859_1));
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    private HttpClient client() {
        // The challenge key is set before the client is created; the test expects it to be sent
        // only on the POST.
        settings.putValue("challengeKey", "ck");
        return new DefaultHttpClientFactory("test-agent", URL::new, RuntimeEnvironment.getApplication(), null, settings)
                .create(0, params.getConfiguration());
    }

    @Test
    public void requestsCarryHeadersChallengeAndCookies() {
        HttpClient client = client();
        HttpClient.Response got = client.get(url, context, Collections.singletonMap("X-Extra", "1"));
        assertEquals("hello", got.getBody());
        assertTrue(received.toString(), received.containsAll(Arrays.asList("User-Agent: test-agent", "X-Extra: 1",
                "X-Referrer-Cookie: corr=1", "Cache-Control: no-cache", "Cache-Control: max-age=0")));
        // The first request has no stored cookie yet and, being a GET, no challenge header.
        assertFalse(received.toString(), received.toString().contains("Cookie: sid") || received.toString().contains("Challenge"));

        RequestStatistics statistics = new RequestStatistics();
        HttpClient.Response posted = client.post(url, "data".getBytes(), null, context, statistics);
        assertTrue(posted.isSuccessful());
        assertEquals("data", receivedBody);
        // The POST sends back the cookie stored from the GET's response, together with the
        // challenge header.
        assertTrue(received.toString(), received.containsAll(Arrays.asList("Cookie: sid=YWI=", HttpClient.HEADER_CHALLENGE + ": ck")));
        // One request is counted, with size 4, the length of the posted bytes.
        assertTrue(statistics.toString(), statistics.toString().matches("requests=1, .*size=4"));

        assertTrue(client.ping(url, context));
        assertTrue(client.postJson(url, "{}", context));
        assertTrue(received.contains("Content-Type: " + HttpClient.CONTENT_TYPE_JSON));

        // A URL that cannot be created is a failed request, not an exception.
        assertEquals(-1, client.get("no-scheme", context, null).getStatusCode());
        assertFalse(client.ping("no-scheme", context));
    }

    @Test
    public void oversizedResponseIsRefused() {
        // 1024 times 1024 plus one is 1,048,577 characters, one more than a mebibyte, and reading
        // a response that long throws SecurityException.
        answer = new String(new char[1024 * 1024 + 1]).replace('\0', 'x');
        assertThrows(SecurityException.class, () -> client().get(url, context, null));
    }

    @Test
    public void errorStatusAndNoAnswerReachTheCallback() throws Exception {
        Collector collector = new Collector("{}", "");
        String base = collector.start();
        ServiceRegistry registry = new ServiceRegistry().register(6, RuntimeEnvironment.getApplication())
                .register(11, settings).register(15, (ConnectionFactory) URL::new)
                .register(18, new DeviceStateProvider() {
                });
        Transport transport = TransportFactory.createTransportFromRegistry(new TransportSettings.Params(base, "k", 5000), registry);
        List<Integer> statuses = new ArrayList<>();
        // A 500 from the collector is reported as STATUS_FAILED. After the collector stops,
        // getting no answer is reported as STATUS_RETRY, and both sends return false.
        collector.setReportStatus(500);
        assertFalse(transport.sendBatch(new byte[1], base, 1, "s1", 1, statuses::add));
        collector.stop();
        assertFalse(transport.sendBatch(new byte[1], base, 1, "s1", 1, statuses::add));
        assertEquals(List.of(Transport.STATUS_FAILED, Transport.STATUS_RETRY), statuses);
    }
}
