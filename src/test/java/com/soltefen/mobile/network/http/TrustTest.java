/*
 * Checks how the SDK's HTTPS requests treat a local TLS server presenting the localhost
 * certificate from the tls/ test resources. Each test gets a fresh server on a free loopback port
 * that answers every path with a JSON body whose fetched value is true. One test makes the SDK
 * trust the certificate through a .crt in the app's assets, named in stored configuration. The
 * other makes the platform trust it but connects by IP address, so host verification fails.
 * Teardown stops the SDK and the server, then puts back the platform default socket factory, which
 * the second test replaces for the whole process.
 */
package com.soltefen.mobile.network.http;

import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.soltefen.mobile.SdkTestSupport;
import com.soltefen.mobile.Soltefen;
import com.soltefen.mobile.utils.PreferenceStore;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The SDK's TLS trust against an HTTPS server whose certificate (test data in tls/) names only
 * "localhost".
 */
@RunWith(RobolectricTestRunner.class)
public class TrustTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test replaces it, so tearDown can
     * restore the process-wide default and the trust installed by the host verification test does
     * not carry into later tests.
     */
    private final SSLSocketFactory platformFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private HttpsServer server;

    @Before
    public void startServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The PKCS12 store holds the server key and the localhost certificate; the same password
        // is needed again to unlock the key below.
        keys.load(resource("localhost.p12"), "soltefen".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "soltefen".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given, because the server just presents its certificate; trust
        // managers and randomness fall back to defaults.
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 picks a free port, read back later through getAddress; backlog 0 takes the system
        // default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Every path gets the same 200 answer, so any request under the base URL that gets past
        // TLS sees fetched as true.
        server.createContext("/", exchange -> {
            byte[] body = "{\"fetched\": true}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        Soltefen.stop();
        server.stop(0);
        // Restores the factory saved at construction, undoing the global change made in
        // failedHostVerificationClearsTheFlag.
        HttpsURLConnection.setDefaultSSLSocketFactory(platformFactory);
    }

    @Test
    public void certificateNamedInSettingsIsTrustedFromAssets() throws Exception {
        // Packs the certificate under assets/ in a zip, so Robolectric's asset manager can add it
        // as an extra asset path the way it reads an APK.
        File apk = File.createTempFile("assets", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/localhost.crt"));
            zip.write(resource("localhost.crt").readAllBytes());
        }
        app.getAssets().addAssetPath(apk.getPath());
        // Written before start, so the certificate name is already stored when the SDK first
        // connects.
        new PreferenceStore(app).put("soltefen_configuration", "{\"certificate\": \"localhost.crt\"}");
        // The host is localhost, matching the only name in the certificate, so only trust of the
        // certificate itself is under test.
        Soltefen sdk = Soltefen.start(app, "https://localhost:" + server.getAddress().getPort(), "k");
        SdkTestSupport.await(() -> sdk.getSettings().getValue("fetched", false));
    }

    @Test
    public void failedHostVerificationClearsTheFlag() throws Exception {
        // The platform trusts the certificate, but it names localhost, not the loopback address.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null initialises an empty store; setCertificateEntry throws on a store that
        // was never loaded.
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(resource("localhost.crt")));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        // Process-wide: every HttpsURLConnection made afterwards without its own factory trusts
        // this certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        Soltefen sdk = Soltefen.start(app, "https://" + host + ":" + server.getAddress().getPort(), "k");
        // The default of true means the wait ends only once the flag is actually stored as false.
        SdkTestSupport.await(() -> !sdk.getSettings().getValue("httpsHostVerified", true));
        assertFalse(sdk.getSettings().getValue("fetched", false));
    }

    private static InputStream resource(String name) {
        // The leading slash makes the path absolute on the classpath; a missing resource gives
        // null.
        return TrustTest.class.getResourceAsStream("/tls/" + name);
    }
}
