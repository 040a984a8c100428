/*
 * Wraps the platform's TLS socket factory so that every socket it creates has TLSv1.2 switched on
 * when supported and SSLv3 switched off. get() builds one shared wrapper lazily. enable() installs
 * it on HTTPS connections, and socketFactory() hands it to other clients. Each createSocket
 * override calls the wrapped factory and passes the result through tune().
 */
package com.solviro.player;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that enables TLSv1.2 (next to the platform's enabled protocols,
 * SSLv3 excepted) on every SSL socket, for platforms whose default factory
 * leaves TLSv1.2 disabled.
 */
public class Tls12 {
    /**
     * Built once by get() under the class lock and then reused for every connection.
     */
    private static SSLSocketFactory forced;

    /** Puts the forcing factory on an HTTPS connection (no-op for plain HTTP). */
    public static void enable(HttpURLConnection c) {
        if (c instanceof HttpsURLConnection) {
            // Failures are swallowed, and the connection keeps its own factory.
            try { ((HttpsURLConnection) c).setSSLSocketFactory(get()); } catch (Throwable ignored) {}
        }
    }

    /** The shared forcing factory. */
    public static SSLSocketFactory socketFactory() { return get(); }

    private static synchronized SSLSocketFactory get() {
        if (forced != null) return forced;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null arguments select the default key managers, trust managers and random source, so
            // certificate checks stay the platform's.
            sc.init(null, null, null);
            forced = new Forcing(sc.getSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // If the context cannot be built, the plain default factory is used, and its sockets
            // are not tuned.
            forced = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        return forced;
    }

    /** Sets the enabled protocols on an SSL socket. */
    private static Socket tune(Socket s) {
        if (s instanceof SSLSocket) {
            try {
                SSLSocket ss = (SSLSocket) s;
                // The LinkedHashSet keeps the enabled order and avoids a second TLSv1.2 entry when
                // it is already enabled.
                Set<String> enabled = new LinkedHashSet<String>(Arrays.asList(ss.getEnabledProtocols()));
                enabled.remove("SSLv3");
                List<String> supported = Arrays.asList(ss.getSupportedProtocols());
                // TLSv1.2 is added only when the socket supports it, because setEnabledProtocols
                // rejects unsupported names; any failure leaves the protocols unchanged.
                if (supported.contains("TLSv1.2")) enabled.add("TLSv1.2");
                ss.setEnabledProtocols(enabled.toArray(new String[0]));
            } catch (Throwable ignored) {}
        }
        return s;
    }

    /**
     * Cipher suite queries pass straight through; only the protocol list of created sockets is
     * changed.
     */
    private static class Forcing extends SSLSocketFactory {
        private final SSLSocketFactory d;
        Forcing(SSLSocketFactory d) { this.d = d; }
        @Override public String[] getDefaultCipherSuites() { return d.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return d.getSupportedCipherSuites(); }
        /**
         * The layered form wraps an existing connected socket, with c as the autoClose flag, and
         * is tuned the same way.
         */
        @Override public Socket createSocket(Socket s, String h, int p, boolean c) throws IOException
        { return tune(d.createSocket(s, h, p, c)); }
        @Override public Socket createSocket(String h, int p) throws IOException, UnknownHostException
        { return tune(d.createSocket(h, p)); }
        @Override public Socket createSocket(String h, int p, InetAddress l, int lp)
                throws IOException, UnknownHostException
        { return tune(d.createSocket(h, p, l, lp)); }
        @Override public Socket createSocket(InetAddress h, int p) throws IOException
        { return tune(d.createSocket(h, p)); }
        @Override public Socket createSocket(InetAddress a, int p, InetAddress l, int lp)
                throws IOException
        { return tune(d.createSocket(a, p, l, lp)); }
    }
}
