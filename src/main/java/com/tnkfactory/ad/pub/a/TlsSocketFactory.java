/*
 * Wraps the platform's default SSL socket factory. Every createSocket variant delegates to it and
 * then passes the new socket through tls, while the cipher-suite lists come from it unchanged. An
 * HTTPS connection given this factory gets sockets limited to TLS 1.2 and 1.3 where the socket
 * supports them.
 */
package com.tnkfactory.ad.pub.a;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The ad SDK's socket factory: the platform's, with TLS 1.2 and 1.3 turned on where the socket
 * supports them (older Android turns TLS 1.2 off by default).
 */
public class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Read once per factory instance, when it is constructed.
     */
    private final SSLSocketFactory base = HttpsURLConnection.getDefaultSSLSocketFactory();

    /**
     * setEnabledProtocols replaces the whole enabled list, so older protocols end up off. A socket
     * that supports neither version, or is not an SSLSocket, is returned untouched. E.g. a socket
     * supporting TLSv1, TLSv1.1 and TLSv1.2 ends with only TLSv1.2 enabled.
     */
    private Socket tls(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            java.util.List<String> wanted = new java.util.ArrayList<>();
            for (String protocol : ssl.getSupportedProtocols()) {
                if (protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3")) {
                    wanted.add(protocol);
                }
            }
            if (!wanted.isEmpty()) {
                ssl.setEnabledProtocols(wanted.toArray(new String[0]));
            }
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return base.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return base.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return tls(base.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return tls(base.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return tls(base.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return tls(base.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return tls(base.createSocket(address, port, localAddress, localPort));
    }
}
