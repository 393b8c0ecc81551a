package eu.quamera.baxi.paypoint.baxi.websocket;

import okhttp3.OkHttpClient;

/**
 * HTTP clients for the cloud connection.
 */
public final class HttpClientUtils {

    private HttpClientUtils() {
    }

    /**
     * @return a client that accepts a server only when its certificate chain leads to a
     * certificate the platform trusts and the certificate names the host it is called by.
     */
    public static OkHttpClient getOkHttpClient() {
        return new OkHttpClient();
    }
}
