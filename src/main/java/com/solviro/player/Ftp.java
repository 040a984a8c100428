/*
 * Implements a small FTP client over plain sockets that logs in, lists directories and downloads
 * files, plus a recursive scanner that turns remote audio files into tracks. A URL is first split
 * into host, port and path. A Client then connects and logs in. Each listing or download opens a
 * fresh passive data socket before sending its transfer command, and reads the closing reply after
 * the data ends. The Client keeps one control connection whose reader and writer every command
 * shares, so calls must run one after another and end with quit or close.
 */
package com.solviro.player;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 最简可用 FTP 客户端：只做 列目录 + 下载。
 * 列目录先试 MLSD（机器可读目录，带大小/类型），不行再回退到 LIST（文本）。
 * 被动模式：先 PASV，失败再尝试 EPSV。
 * 匿名或帐号密码均可（用户名留空即匿名）。
 */
public class Ftp {

    /**
     * One directory item from either listing format; size stays 0 when the server gives none or it
     * fails to parse, and dir is false unless the listing marks a directory.
     */
    public static class Entry {
        public String name;
        public boolean dir;
        public long size;
    }

    /** ftp://host[:port][/path] 拆成 {host, port, path} */
    public static String[] splitUrl(String url) {
        String u = url.trim();
        if (u.startsWith("ftp://")) u = u.substring(6);
        int slash = u.indexOf('/');
        String hostport = slash > 0 ? u.substring(0, slash) : u;
        String path = slash > 0 ? u.substring(slash) : "/";
        // 去掉用户信息（user:pass@）
        int a = hostport.lastIndexOf('@');
        // Credentials in the URL are dropped here; login details come from the caller instead, and
        // lastIndexOf keeps an '@' inside the password from ending up in the host.
        if (a > 0) hostport = hostport.substring(a + 1);
        String host = hostport;
        String port = "21";
        // The port stays a string; callers run Integer.parseInt on it, so a non-numeric port fails
        // there with NumberFormatException.
        int c = hostport.lastIndexOf(':');
        if (c > 0) { host = hostport.substring(0, c); port = hostport.substring(c + 1); }
        // path 百分号解码
        try { path = java.net.URLDecoder.decode(path, "UTF-8"); } catch (Throwable ignore) {}
        return new String[]{host, port, path};
    }

    public static class Client {
        /**
         * These defaults apply when connect gets an empty user or a null password; host and port
         * are also reused for EPSV data sockets and for building track URLs in scanDir.
         */
        private String host, user = "anonymous", pass = "anonymous";
        /**
         * timeout is in milliseconds and bounds both the connect and each blocking read on the
         * control socket.
         */
        private int port, timeout = 15000;
        private Socket sock;
        private BufferedReader in;
        private OutputStream out;
        private String cwd = "";

        public void connect(String host, int port, String user, String pass) throws IOException {
            // A port of zero or below falls back to 21.
            this.host = host; this.port = port <= 0 ? 21 : port;
            if (user != null && user.length() > 0) this.user = user;
            if (pass != null) this.pass = pass;
            sock = new Socket();
            sock.connect(new InetSocketAddress(host, this.port), timeout);
            sock.setSoTimeout(timeout);
            in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "ISO-8859-1"), 8192);
            out = sock.getOutputStream();
            // The server greeting must be read before any command is sent, otherwise every later
            // reply would be read one step late.
            String hello = readReply();
            if (!hello.startsWith("220") && !hello.startsWith("230"))
                throw new IOException("FTP 握手失败: " + hello);
            String r = cmd("USER " + this.user);
            // PASS is sent only when USER answers 331; a 230 or 202 straight after USER counts as
            // logged in without a password.
            if (r.startsWith("331")) r = cmd("PASS " + this.pass);
            if (!r.startsWith("230") && !r.startsWith("202"))
                throw new IOException("FTP 登录被拒: " + r);
            // Binary type keeps downloaded bytes unchanged; a failing TYPE is ignored and login
            // still succeeds.
            try { cmd("TYPE I"); } catch (Throwable ignore) {}
            // 请求服务器按 UTF-8 回文件名；失败只记日志，不影响已登录
            try { android.util.Log.i("SolviRo", "ftp OPTS UTF8 -> " + cmd("OPTS UTF8 ON")); }
            catch (Throwable t) { android.util.Log.w("SolviRo", "ftp OPTS UTF8 failed", t); }
        }

        /** 读取应答，支持多行应答（第4位是'-'时到'code '空格行结束） */
        private String readReply() throws IOException {
            String first = in.readLine();
            if (first == null) throw new IOException("FTP 连接被关闭");
            StringBuilder all = new StringBuilder(first);
            // A multi-line reply such as "220-Welcome" … "220 Ready" is gathered until a line
            // starts with the same code and a space; lines are joined with newlines so callers can
            // still test the first three characters.
            if (first.length() > 3 && first.charAt(3) == '-') {
                String code = first.substring(0, 3);
                String line;
                while ((line = in.readLine()) != null) {
                    all.append('\n').append(line);
                    if (line.startsWith(code + " ")) break;
                }
            }
            return all.toString();
        }

        public String cmd(String c) throws IOException {
            // Commands are written as UTF-8 with CRLF, while replies are decoded as ISO-8859-1 by
            // the reader set up in connect.
            out.write((c + "\r\n").getBytes("UTF-8"));
            out.flush();
            return readReply();
        }

        /** 打开 PASV 数据通道，返回已连接的 Socket */
        private Socket pasv() throws IOException {
            // Each transfer needs its own passive socket, opened before the transfer command is
            // sent.
            String r = cmd("PASV");
            if (!r.startsWith("227")) {
                // PASV 失败时改用 EPSV
                String epsv = cmd("EPSV");
                if (epsv.startsWith("229")) {
                    // 229 Entering Extended Passive Mode (|||port|)
                    int a = epsv.indexOf("(|||"), b = epsv.indexOf("|)", a);
                    if (a > 0 && b > a) {
                        // The port sits between "(|||" and "|)": for "(|||50001|)" the substring
                        // is "50001". The data socket goes to the control host, since this reply
                        // carries no address.
                        int dp = Integer.parseInt(epsv.substring(a + 4, b));
                        return dataSocket(host, dp);
                    }
                }
                // When EPSV also fails, the message carries the original PASV reply.
                throw new IOException("PASV 失败: " + r);
            }
            int a = r.indexOf('('), b = r.indexOf(')', a);
            if (a < 0 || b < a) throw new IOException("PASV 应答看不懂: " + r);
            String[] p = r.substring(a + 1, b).split(",");
            if (p.length < 6) throw new IOException("PASV 应答字段不足: " + r);
            String ip = p[0].trim() + "." + p[1].trim() + "." + p[2].trim() + "." + p[3].trim();
            int dp = Integer.parseInt(p[4].trim()) * 256 + Integer.parseInt(p[5].trim());
            return dataSocket(ip, dp);
        }

        /** Connects a data socket with the control connection's timeout, for connect and reads. */
        private Socket dataSocket(String ip, int dp) throws IOException {
            Socket d = new Socket();
            d.connect(new InetSocketAddress(ip, dp), timeout);
            d.setSoTimeout(timeout);
            return d;
        }

        /** 列目录：先 MLSD，不行回退 LIST */
        public List<Entry> list(String dir) throws IOException {
            List<Entry> res = new ArrayList<Entry>();
            // 优先 MLSD（机器可读）
            boolean usedMlsd = false;
            // The data socket is opened before MLSD so the listing has somewhere to go; a 150 or
            // 125 reply means the transfer has started.
            Socket data = pasv();
            String ok = cmd("MLSD " + dir);
            if (ok.startsWith("150") || ok.startsWith("125")) usedMlsd = true;
            else {
                // MLSD 不被支持 → 关数据通道，开新的跑 LIST
                data.close();
                // A rejected MLSD leaves the first passive port unused, so a new one is requested
                // for LIST.
                data = pasv();
                ok = cmd("LIST " + dir);
                if (!ok.startsWith("150") && !ok.startsWith("125")) {
                    data.close();
                    throw new IOException("LIST 失败: " + ok);
                }
            }
            InputStream di = data.getInputStream();
            // Listing lines are decoded as UTF-8, matching the OPTS UTF8 request sent in connect.
            BufferedReader r = new BufferedReader(new InputStreamReader(di, "UTF-8"));
            String line;
            try {
                while ((line = r.readLine()) != null) {
                    if (line.trim().length() == 0) continue;
                    Entry e = usedMlsd ? parseMlsd(line) : parseList(line);
                    // The "." and ".." entries are dropped so scanDir never recurses into the same
                    // or the parent directory.
                    if (e != null && e.name != null && !".".equals(e.name) && !"..".equals(e.name))
                        res.add(e);
                }
            } finally {
                // Also after a broken listing, so the transfer's reply is not left for the next
                // command to read.
                Net.close(r); data.close();
                // 收应答（226/250）
                readReply();
            }
            return res;
        }

        /** MLSD 行格式：fact1=val;fact2=val; ... name（fact 里没有空格，空格后是文件名） */
        private static Entry parseMlsd(String line) {
            // Facts contain no spaces, so the first space ends them: "type=file;size=1234;
            // song.mp3" yields name "song.mp3", dir false, size 1234.
            int sp = line.indexOf(' ');
            if (sp <= 0) return null;
            String facts = line.substring(0, sp);
            String name = line.substring(sp + 1).trim();
            Entry e = new Entry();
            e.name = name;
            String[] fs = facts.split(";");
            for (int i = 0; i < fs.length; i++) {
                String[] kv = fs[i].split("=", 2);
                if (kv.length != 2) continue;
                if ("type".equalsIgnoreCase(kv[0])) {
                    // Only type values starting with "dir" count as directories.
                    e.dir = kv[1].toLowerCase().startsWith("dir");
                } else if ("size".equalsIgnoreCase(kv[0])) {
                    try { e.size = Long.parseLong(kv[1].trim()); } catch (Throwable ignore) {}
                }
            }
            return e;
        }

        /** 经典 LIST 行解析（Unix）：drwxr-xr-x  2 user group 0 Jan 01 00:00 name */
        private static Entry parseList(String line) {
            // Lines shorter than ten characters, such as a "total 12" header, are skipped; other
            // non-entry lines fail the nine-field check below.
            if (line.length() < 10) return null;
            Entry e = new Entry();
            char t = line.charAt(0);
            e.dir = (t == 'd');
            // 拆字段：perm links owner group size month day time/year name
            String[] f = line.split("\\s+", 9);
            if (f.length < 9) return null;
            try { e.size = Long.parseLong(f[4]); } catch (Throwable ignore) {}
            e.name = f[8];
            return e;
        }

        /** 下载远程文件到本地 */
        public void download(String remotePath, File local) throws IOException {
            // Same order as list: data socket first, then RETR, then copy to end of stream, then
            // read the final transfer reply.
            Socket data = pasv();
            String ok = cmd("RETR " + remotePath);
            if (!ok.startsWith("150") && !ok.startsWith("125")) {
                data.close();
                throw new IOException("RETR 失败: " + ok);
            }
            InputStream di = data.getInputStream();
            FileOutputStream fo = null;
            byte[] buf = new byte[64 * 1024];
            int n;
            try {
                fo = new FileOutputStream(local);
                while ((n = di.read(buf)) > 0) fo.write(buf, 0, n);
                fo.flush();
            } finally {
                // Streams and the data socket are released even when opening or writing the file
                // fails; the exception then skips the final readReply.
                Net.close(fo); Net.close(di); data.close();
            }
            readReply();
        }

        /**
         * QUIT errors are ignored so the sockets are still released by close.
         */
        public void quit() { try { cmd("QUIT"); } catch (Throwable ignore) {} close(); }
        public void close() { Net.close(in); Net.close(out); Net.close(sock); }
    }

    // ---- 扫描：递归列目录成曲目 ----
    public static void scan(Config.Source src, List<Track> tracks, Set<String> known, Library.Progress p) throws IOException {
        String[] hp = splitUrl(src.url);
        Log.i("SolviRo", "ftp scan " + src.url + " -> host=" + hp[0] + " port=" + hp[1] + " path=" + hp[2]);
        Client c = new Client();
        try {
            c.connect(hp[0], Integer.parseInt(hp[1]), src.user, src.pass);
            Log.i("SolviRo", "ftp logged in");
            // An empty path starts the scan at the root.
            scanDir(c, hp[2].length() == 0 ? "/" : hp[2], 0, tracks, known, p);
        } finally {
            // quit runs even when login or scanning throws, so the control connection is closed on
            // every path.
            c.quit();
        }
    }

    private static void scanDir(Client c, String dir, int depth, List<Track> tracks, Set<String> known, Library.Progress p) {
        // Recursion stops past depth 3 (the root is depth 0, so four directory levels are read)
        // and once more than 20000 tracks exist; the count is checked only on entering a
        // directory, so one large folder can go over it.
        if (depth > 3 || tracks.size() > 20000) return;
        List<Entry> entries;
        try {
            // A failing listing only skips this directory; the scan continues on the same
            // connection.
            entries = c.list(dir);
            Log.i("SolviRo", "ftp list " + dir + " -> " + entries.size());
        } catch (Throwable e) {
            Log.w("SolviRo", "ftp list failed: " + dir, e);
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            Entry en = entries.get(i);
            String child = dir.endsWith("/") ? dir + en.name : dir + "/" + en.name;
            if (en.dir) {
                scanDir(c, child, depth + 1, tracks, known, p);
            } else if (Library.isAudio(en.name)) {
                // The port is left out of the URL when it is 21, so the same file always maps to
                // the same string in known. '%' and '+' are escaped, so splitUrl decodes the path
                // back to the name the server listed.
                String url = "ftp://" + c.host + (c.port == 21 ? "" : ":" + c.port)
                        + child.replace("%", "%25").replace("+", "%2B");
                // known.add returns false for a URL already present, which keeps duplicates out
                // when several scans share the set.
                if (known.add(url)) {
                    tracks.add(Track.remote(null, url));
                }
            }
        }
    }

    /** 把一条 ftp:// 地址的文件下载到本地 */
    public static void download(String url, File dest, String user, String pass) throws IOException {
        String[] hp = splitUrl(url);
        Client c = new Client();
        try {
            // Each download opens its own connection, using the credentials passed in rather than
            // any in the URL, and quits afterwards.
            c.connect(hp[0], Integer.parseInt(hp[1]), user, pass);
            c.download(hp[2], dest);
        } finally { c.quit(); }
    }

    /** 新建一个空的去重集合 */
    public static Set<String> seenSet() { return new HashSet<String>(); }
}
