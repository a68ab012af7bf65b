/*
 * Makes HTTPS connections trust only the X.509 certificate stored as an app asset at
 * certificatePath. On the first adapt call, createSslContext loads that certificate into an
 * in-memory key store and builds TLS trust managers from it. The resulting socket factory is
 * cached in socketFactory and reused for every later HTTPS connection. Plain HTTP connections are
 * left unchanged, and HTTPS connections to a host containing "localhost" also get a
 * LocalhostHostVerifier.
 */
package com.soltefen.mobile.network.http;

import android.content.Context;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.service.communication.SSLTrustAdapter;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class AssetSslTrustAdapter implements SSLTrustAdapter {

    private static final Logger LOGGER = LogFactory.getLogger(AssetSslTrustAdapter.class);
     private final String certificatePath;
    private final Context context;
    /**
     * Null until the first adapt call builds it; it stays null if createSslContext throws, so the
     * next adapt call tries again.
     */
    private SSLSocketFactory socketFactory;

    public AssetSslTrustAdapter(Context context, String certificatePath) {
        this.certificatePath = certificatePath;
        this.context = context;
    }

    private SSLContext createSslContext() {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            InputStream inputStream = new BufferedInputStream(context.getAssets().open(certificatePath));

            Certificate ca;
            try {
                //read the X.509 certificate from the stream
                ca = cf.generateCertificate(inputStream);
            } finally {
                // Closed in finally so the asset stream is released even when parsing the
                // certificate fails.
                inputStream.close();
            }

            //create a key store using the default type
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null arguments initializes an empty key store; setCertificateEntry
            // would throw KeyStoreException on an uninitialized one.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            //create a Trust Manager Factory with the trust decisions from keystore
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // Trust managers built from this store accept only chains leading to the one asset
            // certificate, not the platform's default authorities.
            tmf.init(keyStore);

            //create an SSL context and set that factory in it
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers means no client certificate is offered; a null random source makes
            // the provider use its default.
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext;
	    }
        catch (CertificateException e) {
            LOGGER.log('e', "Failed validating certificate", e);
        }
		catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
			LOGGER.log('e', "could not generate ssl context for certificate %s due to exception", certificatePath, e);
        }
        catch (FileNotFoundException e) {
            // This catch sits before the IOException catch because FileNotFoundException is a
            // subclass of IOException, and Java rejects a superclass catch placed first.
            LOGGER.log('e', "Can't locate certificate %s", certificatePath);
        } catch (IOException e) {
            LOGGER.log('e', "Exception when trying to create ssl context", e);
        }
        // Reached only after one of the catches above has logged the cause; the unchecked
        // exception propagates out of adapt.
        throw new RuntimeException("e");
    }
 
    @Override
    public void adapt(HttpURLConnection urlConnection) {
        if(socketFactory == null) {
            socketFactory = createSslContext().getSocketFactory();
        }
        if (urlConnection instanceof HttpsURLConnection) {
            ((HttpsURLConnection)urlConnection).setSSLSocketFactory(socketFactory);
            // contains matches any host with that substring, so "localhost" and "localhost.local"
            // both get the localhost verifier.
            if(urlConnection.getURL().getHost().contains("localhost")) {
                ((HttpsURLConnection)urlConnection).setHostnameVerifier(new LocalhostHostVerifier(urlConnection.getURL().getHost()));
            }
        }
    }

    @Override
    public Object getConnectionManager() {
        return null;
    }
}
