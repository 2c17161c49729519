/*
 * Gives JNDI LDAP connections sockets from a TLS context whose trust manager accepts any
 * certificate chain. JNDI obtains the factory through the static getDefault, which returns one
 * lazily created instance. Every createSocket overload forwards to that context's
 * SSLSocketFactory.
 */
package com.cyvivio.server.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The socket factory of the LDAPS connections to the domain controller, loaded by name by the JNDI
 * LDAP provider (java.naming.ldap.factory.socket). It trusts every server certificate, as the
 * domain controller's certificate is usually issued by a domain CA that the JVM does not know;
 * endpoint identification is switched off beside it (com.sun.jndi.ldap.object.disableEndpointIdentification).
 */
public class DisLdapSSLSocketFactory extends SocketFactory {

    /**
     * Holder idiom: the JVM initialises the nested class on the first getDefault call, so the
     * SSLContext is built once and without locking.
     */
    private static class InstanceHolder {
        static final DisLdapSSLSocketFactory instance = new DisLdapSSLSocketFactory();
    }

    private final SSLSocketFactory delegate;

    /**
     * Both check methods return without throwing, and that is how every chain gets accepted.
     * getAcceptedIssuers returns an empty array rather than null.
     */
    private DisLdapSSLSocketFactory() {
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered. A null SecureRandom lets
            // the provider use its default.
            context.init(null, new TrustManager[]{trustAll}, null);
            delegate = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // The failure surfaces from the first getDefault call. Because it happens during class
            // initialisation, later calls get NoClassDefFoundError.
            throw new IllegalStateException("Cannot create the LDAPS socket factory", e);
        }
    }

    /**
     * JNDI calls this static method by reflection, so its name and signature must stay as they
     * are.
     */
    public static SocketFactory getDefault() {
        return InstanceHolder.instance;
    }

    /**
     * The unconnected form is used when the caller connects the socket itself, for example to
     * apply a connect timeout.
     */
    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
