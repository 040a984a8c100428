/*
 * Small network helpers shared by the scanners, the player and the UPnP parts: the device's LAN
 * address, whole-stream reads, quiet closing, basic-auth headers, URL resolution, GET/POST through
 * HttpURLConnection (download() and request()), and rawHttp() for any method token over a plain or
 * TLS socket, which HttpURLConnection refuses (PROPFIND for WebDAV, NOTIFY for GENA events).
 * HTTPS connections go through Tls12 so old platforms still speak TLSv1.2.
 */
package com.solviro.player;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/** 网络小工具：本机 IP / 读流 / HTTP(S) 下载与请求 / 任意方法的裸 HTTP。 */
public class Net {

    /** 下载取消检查：返回 true 时立即中止下载。 */
    public interface Cancel { boolean cancelled(); }

    /** rawHttp 的应答：状态码 + 文本体。 */
    public static class Resp {
        /**
         * Parsed from the second space-separated token of the status line, e.g. 207 from "HTTP/1.1
         * 207 Multi-Status".
         */
        public int code;
        public String body;
    }

    /** 本机局域网 IPv4（up 且非回环的网卡）；没有时回 127.0.0.1。 */
    public static String localIp() {
        // Returns the first IPv4 address of the first interface that is up and not loopback, in
        // enumeration order; any exception while probing falls through to the fallback.
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e != null && e.hasMoreElements()) {
                NetworkInterface ni = e.nextElement();
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
                }
            }
        } catch (Throwable ignore) {}
        return "127.0.0.1";
    }

    /** 整个流按 UTF-8 读成文本（不关闭流）。 */
    public static String readAll(InputStream in) throws IOException {
        // Buffers the whole stream (copy with n = -1) and decodes once, so a multi-byte UTF-8
        // character split across two reads stays intact.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        copy(in, bo, -1);
        return new String(bo.toByteArray(), "UTF-8");
    }

    /** 静默关闭，可传 null。 */
    public static void close(Closeable c) {
        if (c != null) try { c.close(); } catch (Throwable ignore) {}
    }

    /** 用户名非空时给出 Authorization: Basic 头，否则空表。 */
    public static Map<String, String> basicAuth(String user, String pass) {
        Map<String, String> h = new HashMap<String, String>();
        // A null or empty user means no header at all, even when a password is given.
        if (user == null || user.length() == 0) return h;
        try {
            // A null password becomes empty, so user "u" with no password encodes "u:"; NO_WRAP
            // keeps the Base64 on one line, as a header value must be.
            byte[] raw = (user + ":" + (pass == null ? "" : pass)).getBytes("UTF-8");
            h.put("Authorization", "Basic " + android.util.Base64.encodeToString(raw, android.util.Base64.NO_WRAP));
        } catch (IOException ignore) {}
        return h;
    }

    /** 把 href（绝对 / 根相对 / 相对）按 base 解析成绝对 URL；解析不了原样返回。 */
    public static String resolve(String base, String href) {
        try { return new URL(new URL(base), href).toString(); } catch (Throwable t) { return href; }
    }

    /**
     * GET 下载到 dest，跟随重定向（含 http↔https）。错误状态抛 IOException；cancel 返回 true 时
     * 立即抛出中止。tag 未使用（唯一的调用方传 null）。
     */
    public static void download(String url, File dest, Map<String, String> headers, Object tag,
                                Cancel cancel, int timeoutMs) throws IOException {
        HttpURLConnection c = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // Redirects are followed by hand so a Location switching between http and https is
            // honoured; each hop opens a fresh connection with the same headers and timeout.
            for (int hops = 0; ; hops++) {
                c = open("GET", url, headers, timeoutMs);
                c.setInstanceFollowRedirects(false);
                int code = c.getResponseCode();
                String loc = c.getHeaderField("Location");
                // At most five redirects are followed: a sixth 3xx falls to the status check below
                // and throws, as does a 3xx without Location.
                if (code >= 300 && code < 400 && loc != null && hops < 5) {
                    c.disconnect();
                    url = resolve(url, loc);
                    continue;
                }
                if (code >= 300) throw new IOException("HTTP " + code + " " + url);
                break;
            }
            in = c.getInputStream();
            out = new FileOutputStream(dest);
            byte[] buf = new byte[64 * 1024];
            int n;
            // Cancellation is checked after each read and before writing it, so at most one 64 KiB
            // buffer follows the flag; a partly written dest is left as it is.
            while ((n = in.read(buf)) > 0) {
                if (cancel != null && cancel.cancelled()) throw new IOException("download cancelled");
                out.write(buf, 0, n);
            }
        } finally {
            // Closes the file, then the network stream, then disconnects, on success and on
            // failure; close() swallows errors, so one failing close does not skip the rest.
            close(out); close(in);
            if (c != null) c.disconnect();
        }
    }

    /** GET / POST 请求，返回应答体；错误状态抛 IOException。 */
    public static String request(String method, String url, Map<String, String> headers, String body,
                                 int timeoutMs) throws IOException {
        HttpURLConnection c = open(method, url, headers, timeoutMs);
        InputStream in = null;
        try {
            // The body is written before the response is requested; a null body opens no output
            // stream, as for a plain GET.
            if (body != null) {
                c.setDoOutput(true);
                OutputStream o = c.getOutputStream();
                o.write(body.getBytes("UTF-8"));
                o.close();
            }
            in = c.getInputStream();
            return readAll(in);
        } finally { close(in); c.disconnect(); }
    }

    private static HttpURLConnection open(String method, String url, Map<String, String> headers,
                                          int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        Tls12.enable(c);
        c.setRequestMethod(method);
        // The same timeout bounds connecting and each blocking read, not the whole transfer.
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
        return c;
    }

    /**
     * 任意方法（PROPFIND / NOTIFY …）的裸 HTTP/1.1 请求，https 走 Tls12。应答体按 Content-Length、
     * chunked 或读到连接关闭。
     */
    public static Resp rawHttp(String method, String url, Map<String, String> headers, String body,
                               int timeoutMs) throws IOException {
        URL u = new URL(url);
        boolean tls = "https".equalsIgnoreCase(u.getProtocol());
        // Default ports apply only when the URL names none: 443 for https, 80 otherwise.
        int port = u.getPort() > 0 ? u.getPort() : (tls ? 443 : 80);
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(u.getHost(), port), timeoutMs);
            // Layers TLS over the already connected socket; autoClose true makes the close in
            // finally shut the plain socket too.
            if (tls) s = Tls12.socketFactory().createSocket(s, u.getHost(), port, true);
            s.setSoTimeout(timeoutMs);
            byte[] data = body == null ? new byte[0] : body.getBytes("UTF-8");
            String path = u.getFile().length() == 0 ? "/" : u.getFile();
            StringBuilder req = new StringBuilder();
            req.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
            req.append("Host: ").append(u.getHost()).append(u.getPort() > 0 ? ":" + port : "").append("\r\n");
            if (headers != null) for (Map.Entry<String, String> h : headers.entrySet())
                req.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            // Content-Length is sent even for a null body (0); Connection: close lets an unframed
            // response body be read up to EOF.
            req.append("Content-Length: ").append(data.length).append("\r\n");
            req.append("Connection: close\r\n\r\n");
            OutputStream o = s.getOutputStream();
            o.write(req.toString().getBytes("UTF-8"));
            o.write(data);
            o.flush();

            InputStream in = new BufferedInputStream(s.getInputStream());
            String status = line(in);
            Resp r = new Resp();
            String[] sp = status.split(" ");
            // Fewer than two tokens, including the empty line returned at immediate EOF, is
            // rejected; a non-numeric code throws NumberFormatException from parseInt.
            if (sp.length < 2) throw new IOException("bad status line: " + status);
            r.code = Integer.parseInt(sp[1].trim());
            int len = -1;
            boolean chunked = false;
            // Headers end at the first empty line, which line() also returns at end of stream;
            // lines without a colon or starting with one are skipped.
            for (String h; (h = line(in)).length() > 0; ) {
                int c = h.indexOf(':');
                if (c <= 0) continue;
                String k = h.substring(0, c).trim(), v = h.substring(c + 1).trim();
                // A repeated header overwrites the earlier value; len stays -1 when no
                // Content-Length arrives.
                if ("Content-Length".equalsIgnoreCase(k)) len = Integer.parseInt(v);
                if ("Transfer-Encoding".equalsIgnoreCase(k) && v.toLowerCase().contains("chunked")) chunked = true;
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (chunked) {
                // Each chunk is a hex size line (anything after ; dropped), that many bytes, then
                // the CRLF read by the loop's update step; e.g. "1a" copies 26 bytes, and a "0"
                // size line ends the body.
                for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) copy(in, bo, n);
            } else {
                copy(in, bo, len); // Content-Length, or up to the close without one
            }
            r.body = new String(bo.toByteArray(), "UTF-8");
            return r;
        } finally { close(s); }
    }

    /** 读一行（去掉 CRLF）；流已结束且无内容时回空串。 */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // Reads one byte at a time so nothing past the line end is taken from the buffered stream;
        // CR bytes are dropped wherever they appear and LF ends the line.
        for (int b; (b = in.read()) >= 0 && b != '\n'; ) if (b != '\r') bo.write(b);
        return new String(bo.toByteArray(), "ISO-8859-1");
    }

    /** 拷贝 n 字节；n < 0 时拷到流结束。 */
    private static void copy(InputStream in, OutputStream out, int n) throws IOException {
        byte[] buf = new byte[8192];
        // A positive n counts down to zero; a negative n never reaches zero and ends only at EOF;
        // n == 0 copies nothing, as for Content-Length: 0.
        while (n != 0) {
            int r = in.read(buf, 0, n < 0 ? buf.length : Math.min(buf.length, n));
            if (r < 0 && n < 0) return;
            // With a fixed count, EOF before n bytes is an error rather than a short body.
            if (r < 0) throw new IOException("connection closed early");
            out.write(buf, 0, r);
            if (n > 0) n -= r;
        }
    }
}
