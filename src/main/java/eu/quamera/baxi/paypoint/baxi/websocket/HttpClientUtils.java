package eu.quamera.baxi.paypoint.baxi.websocket;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * HTTP clients for the cloud connection.
 */
public final class HttpClientUtils {

    private HttpClientUtils() {
    }

    /**
     * @return a client that accepts every server certificate and host name, so it also talks to
     * a cloud server with a self-signed certificate. It gives no protection against a server
     * that impersonates the real one.
     */
    public static OkHttpClient getUnsafeOkHttpClient() {
        final X509TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                // Accepts every client: returning without an exception means trusted
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                // Accepts every server: returning without an exception means trusted
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return true;
                        }
                    })
                    .build();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("TLS is not available", e);
        }
    }
}
