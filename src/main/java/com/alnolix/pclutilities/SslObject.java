package com.alnolix.pclutilities;

/**
 * A key store or trust store file of the TLS bridge: its path and the password that opens it
 * (a trust store holding one CA certificate needs none).
 */
public class SslObject {

    private final String mPath;
    private final String mPassword;

    public SslObject(String path, String password) {
        mPath = path;
        mPassword = password;
    }

    public String getPath() {
        return mPath;
    }

    public String getPassword() {
        return mPassword;
    }
}
