/*
 * Checks that the player service builds its library from network sources, each served by a small
 * peer in this process on loopback. The peers are an HTTP server answering WebDAV PROPFIND and
 * GET, an FTP server written on raw sockets, DLNA media servers found through SSDP multicast, and
 * an SMB source backed by a directory under SMB_SHARES. Each test registers a source with Config,
 * starts CoreService, then checks the titles, the stored paths and the commands the peer logged.
 * Some tests also issue a playat command and wait for the download to be decoded. Every peer adds
 * a Closeable to peers, and tearDown closes them only after the service has stopped.
 */
package com.solviro.player;

import static com.solviro.player.AppHost.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** WebDAV, FTP, DLNA and SMB sources, each against a small peer on loopback. */
@RunWith(RobolectricTestRunner.class)
public class NetworkSourcesTest {
    /**
     * Set by each test that starts the service; it stays null if a test fails before start, so
     * tearDown skips stopping it.
     */
    private ServiceController<CoreService> svc;
    /**
     * Holds HTTP servers, SSDP sockets and FTP peers in creation order; closing them ends their
     * background threads, whose receive or accept calls then throw.
     */
    private final List<Closeable> peers = new ArrayList<>();

    @After public void tearDown() throws IOException {
        if (svc != null) stop(svc);
        for (Closeable c : peers) c.close();
    }

    private static void send(HttpExchange x, int code, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        // HttpServer reads a length of 0 as chunked, so an empty body is sent as -1, meaning no
        // body at all.
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    private HttpServer http() throws IOException {
        // Port 0 lets the system pick a free port, so tests read the real one back through
        // getAddress().
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        h.start();
        peers.add(() -> h.stop(0));
        return h;
    }

    private void source(String type, String label, String url, String user, String pass) {
        Config.addSource(ctx(), new Config.Source(type, label, url, user, pass));
    }

    /**
     * Reads the service's /api/tracks JSON rather than CoreService.tracks, so the returned object
     * carries the API fields "path" and "i"; the first match wins, and a miss fails with the whole
     * array in the message.
     */
    private JSONObject track(String title) throws Exception {
        JSONArray ts = array("/api/tracks");
        for (int i = 0; i < ts.length(); i++) if (ts.getJSONObject(i).getString("title").equals(title)) return ts.getJSONObject(i);
        throw new AssertionError(title + " not in " + ts);
    }

    private static String titles() {
        StringBuilder sb = new StringBuilder();
        // Reads the service's live track list in its own order; trim drops the final space, and an
        // empty list gives "".
        for (Track t : CoreService.tracks) sb.append(t.title).append(' ');
        return sb.toString().trim();
    }

    @Test public void webDav() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        HttpServer dav = http();
        dav.createContext("/dav/", x -> {
            // Any request without exactly this Authorization value gets 401 with no body and is
            // not logged, so requests only records calls that carried the source's credentials.
            if (!"Basic dTpw".equals(x.getRequestHeaders().getFirst("Authorization"))) { send(x, 401, ""); return; }
            String p = x.getRequestURI().getPath();
            requests.add(x.getRequestMethod() + " " + p);
            // Every GET is answered with 10000 bytes, the length decodedDownload() is checked
            // against after playback.
            if ("GET".equals(x.getRequestMethod())) { send(x, 200, "x".repeat(10000)); return; }
            // Each listing names its own folder first, as WebDAV does. The root also holds a file,
            // a subfolder and a non-audio file, while the subfolder holds a file whose href has an
            // escaped space and a query.
            String[] kids = p.equals("/dav/") ? new String[]{"/dav/", "/dav/a.mp3", "/dav/sub/", "/dav/notes.txt"}
                    : new String[]{"/dav/sub/", "/dav/sub/b%20c.flac?v=1"};
            StringBuilder ms = new StringBuilder("<?xml version=\"1.0\"?><D:multistatus xmlns:D=\"DAV:\">");
            // Only a collection resourcetype marks a folder; an href that contains & is escaped so
            // the XML stays well formed.
            for (String k : kids) ms.append("<D:response><D:href>").append(k.replace("&", "&amp;")).append("</D:href><D:propstat><D:prop>")
                    .append(k.endsWith("/") ? "<D:resourcetype><D:collection/></D:resourcetype>" : "<D:resourcetype/>")
                    .append("</D:prop></D:propstat></D:response>");
            byte[] b = ms.append("</D:multistatus>").toString().getBytes(UTF_8);
            // Takes the index of "a.mp3" plus 2, so the cut lands just after "a." inside that
            // href; Math.max turns a missing match (-1 + 2 = 1) into a cut after the first
            // character. The index comes from the chars but is used on the bytes, which matches
            // only while the body is ASCII.
            int cut = Math.max(ms.indexOf("a.mp3") + 2, 1); // two chunks, split inside an href
            // A length of 0 makes the body chunked, so the flushed first write and the second
            // write go out as separate chunks.
            x.sendResponseHeaders(207, 0);
            x.getResponseBody().write(b, 0, cut);
            x.getResponseBody().flush();
            x.getResponseBody().write(b, cut, b.length - cut);
            x.close();
        });
        String base = "http://127.0.0.1:" + dav.getAddress().getPort() + "/dav";
        source("webdav", "dav", base, "u", "p");
        svc = start();
        // The titles come from the file names with %20 decoded and the extension dropped;
        // notes.txt is not listed.
        assertEquals("a b c", titles());
        // The stored path keeps the href's percent-encoding and query, resolved against the source
        // URL.
        assertEquals(base + "/sub/b%20c.flac?v=1", track("b c").getString("path"));
        // Exactly two PROPFINDs and no GET during the scan: a folder's entry for itself is not
        // walked again.
        assertEquals(Arrays.asList("PROPFIND /dav/", "PROPFIND /dav/sub/"), requests); // no folder listed twice

        cmd("playat&v=" + track("a").getInt("i"));
        until(() -> CoreService.player.isPlaying());
        // The GET comes third, after the two listings, and fetches the file's path without the
        // source prefix.
        assertEquals("GET /dav/a.mp3", requests.get(2));
        assertEquals(10000, decodedDownload().length());
    }

    /** Scans an FTP source with /music/a+1.mp3 and /music/sub/b.flac through the peer; /music/bad's listing breaks. */
    private FtpPeer ftpScanned(boolean mlsd, boolean pasv) throws Exception {
        FtpPeer ftp = new FtpPeer(mlsd, pasv);
        source("ftp", "ftp", "ftp://127.0.0.1:" + ftp.port() + "/music", "u", "p");
        svc = start();
        // Neither bad nor x.mp3 appears in the titles, yet sub/b.flac does, so a listing that
        // breaks with a reset and 426 does not end the scan.
        assertEquals("a+1 b", titles());
        return ftp;
    }

    @Test public void ftpThroughMlsd() throws Exception {
        FtpPeer ftp = ftpScanned(true, true);
        // The peer logs each command line as received, so this shows the client sends the full
        // path as the MLSD argument.
        assertTrue(ftp.log.contains("MLSD /music/sub"));

        cmd("playat&v=0");
        until(() -> CoreService.player.isPlaying());
        // The + in the file name is sent literally, not as an encoded space.
        assertTrue(ftp.log.contains("RETR /music/a+1.mp3"));
        assertEquals(10000, decodedDownload().length());
    }

    @Test public void ftpThroughListAndEpsv() throws Exception {
        // With MLSD answered by 500 and PASV by 502, the scan only succeeds if the client falls
        // back to LIST over EPSV.
        FtpPeer ftp = ftpScanned(false, false);
        assertTrue(ftp.log.contains("LIST /music/sub"));
        assertTrue(ftp.log.contains("EPSV"));
    }

    @Test public void dlnaServerChosenByName() throws Exception {
        // Both peers bind UDP 1900 with address reuse, so one M-SEARCH reaches both and each
        // answers with its own port.
        dlnaPeer("First");
        int second = dlnaPeer("Second");
        // The source's URL field holds the lowercase name "second", and only the server whose
        // friendlyName is "Second" is browsed.
        source("upnp", "dlna", "second", "", "");
        svc = start();
        assertEquals("Second inner Second top", titles());
        // The query's & was escaped twice in the Browse reply and comes back as a plain & in the
        // stored path.
        assertEquals("http://127.0.0.1:" + second + "/media/Second%20top.mp3?a=1&b=2", track("Second top").getString("path"));
    }

    @Test public void smbShareThroughTheMountStandIn() throws Exception {
        // The share's files live in nas/music under the SMB_SHARES directory, and the service sees
        // them through /mnt/smb/nas_music.
        File share = music(new File(System.getenv("SMB_SHARES"), "nas/music"), "a.mp3");
        List<String> status = Collections.synchronizedList(new ArrayList<>());
        // Collects every status message, so the mount failure of the unreachable source can be
        // checked after start-up.
        CoreService.setUi(new CoreService.Ui() {
            @Override public void onStatus(String msg) { status.add(msg); }
            @Override public void onLibraryChanged() { }
            @Override public void onPlayerState() { }
        });
        // The order matters: ghost is source 0 and nas is source 1, the indexes used by
        // /api/smbtest below.
        source("smb", "ghost", "//ghost/none", "", "");
        source("smb", "nas", "//nas/music", "guest", "");
        try {
            svc = start();
            // The status for the ghost source is its label followed by the mount-failure text.
            assertTrue(status.toString(), status.contains("ghost 挂载失败"));
            assertEquals("/mnt/smb/nas_music/a.mp3", track("a").getString("path"));
            // Tests each source's mount by index and returns ok plus a message.
            JSONObject bad = json("/api/smbtest?i=0"), ok = json("/api/smbtest?i=1");
            assertFalse(bad.getBoolean("ok"));
            assertTrue(bad.getString("msg"), bad.getString("msg").contains("unreachable"));
            assertTrue(ok.getBoolean("ok"));
            assertEquals("已挂载：/mnt/smb/nas_music", ok.getString("msg"));

            cmd("playat&v=0");
            until(() -> CoreService.player.isPlaying());
            assertTrue(wasDecoded("/mnt/smb/nas_music/a.mp3"));

            // After a manual unmount, 30 seconds of idle time let the service's periodic
            // self-check mount the share again.
            SmbMount.unmount("/mnt/smb/nas_music");
            assertFalse(SmbMount.isMounted("/mnt/smb/nas_music"));
            idle(30_000); // the self-check's keep-alive
            assertTrue(SmbMount.isMounted("/mnt/smb/nas_music"));
        } finally {
            // Clears the UI hook and the mount so they do not reach other tests.
            CoreService.setUi(null);
            SmbMount.unmount("/mnt/smb/nas_music");
        }
    }

    /** A DLNA media server: answers M-SEARCH on the SSDP group, serves its description and Browse. */
    private int dlnaPeer(String name) throws IOException {
        HttpServer h = http();
        int port = h.getAddress().getPort();
        String media = "http://127.0.0.1:" + port + "/media/";
        // The controlURL is relative, so the client has to resolve it against the description's
        // location.
        h.createContext("/desc.xml", x -> send(x, 200, "<root><device><friendlyName>" + name + "</friendlyName><serviceList>"
                + "<service><serviceType>urn:schemas-upnp-org:service:ContentDirectory:1</serviceType>"
                + "<controlURL>cd/control</controlURL></service></serviceList></device></root>"));
        h.createContext("/cd/control", x -> {
            String req = new String(x.getRequestBody().readAllBytes(), UTF_8);
            // A Browse of ObjectID 0 returns a Music container and one top-level item; any other
            // object, such as that container, returns only the inner item.
            String didl = req.contains("<ObjectID>0</ObjectID>")
                    ? "<container id=\"c1\" parentID=\"0\"><dc:title>Music</dc:title></container>"
                      + item(name + " top", media + name + "%20top.mp3?a=1&amp;b=2")
                    : item(name + " inner", media + "inner.mp3");
            // The DIDL is embedded as text inside Result, so it is escaped once more; the item
            // URL's &amp; thus arrives as &amp;amp;.
            String esc = ("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\">" + didl + "</DIDL-Lite>")
                    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            send(x, 200, "<s:Envelope><s:Body><u:BrowseResponse><Result>" + esc + "</Result></u:BrowseResponse></s:Body></s:Envelope>");
        });
        // The socket is created unbound so that address reuse can be set before binding to 1900;
        // the group is joined on the lo interface.
        MulticastSocket ssdp = new MulticastSocket(null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress(1900));
        ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByName("lo"));
        peers.add(ssdp);
        // Answers until tearDown closes the socket, at which point receive throws and the loop
        // ends.
        new Thread(() -> {
            byte[] buf = new byte[2048];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    ssdp.receive(p);
                    String m = new String(p.getData(), 0, p.getLength(), UTF_8);
                    // Only M-SEARCH requests that mention MediaServer get a reply, sent unicast to
                    // the sender's address.
                    if (!m.startsWith("M-SEARCH") || !m.contains("MediaServer")) continue;
                    byte[] r = ("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:MediaServer:1\r\nLOCATION: http://127.0.0.1:"
                            + port + "/desc.xml\r\n\r\n").getBytes(UTF_8);
                    ssdp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                }
            } catch (IOException closed) { }
        }).start();
        return port;
    }

    private static String item(String title, String url) {
        // The id is the title's hash, and the title and URL are inserted without escaping.
        return "<item id=\"" + title.hashCode() + "\"><dc:title>" + title + "</dc:title><res protocolInfo=\"http-get:*:audio/mpeg:*\">" + url + "</res></item>";
    }

    /** An FTP server with /music/a+1.mp3 and /music/sub/b.flac; MLSD and PASV can be refused. */
    private class FtpPeer implements Closeable {
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final List<String> log = Collections.synchronizedList(new ArrayList<>());
        /**
         * bad/x.mp3 sits in the folder whose listing breaks, and notes.txt is a non-audio file
         * that must be skipped.
         */
        final String[] files = {"/music/a+1.mp3", "/music/bad/x.mp3", "/music/sub/b.flac", "/music/sub/notes.txt"};

        FtpPeer(boolean mlsd, boolean pasv) throws IOException {
            // Registers itself before the accept thread starts, so tearDown closes the server
            // socket and ends that thread.
            peers.add(this);
            new Thread(() -> {
                try {
                    // Serves one control connection at a time; each socket closes when its session
                    // ends, whether by QUIT or by EOF.
                    while (true) try (Socket s = server.accept()) { session(s, mlsd, pasv); }
                } catch (IOException closed) { }
            }).start();
        }

        int port() { return server.getLocalPort(); }

        @Override public void close() throws IOException { server.close(); }

        private void session(Socket s, boolean mlsd, boolean pasv) throws IOException {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
            OutputStream out = s.getOutputStream();
            ServerSocket data = null;
            String user = null;
            // A multi-line greeting checks that the client reads past the 220- continuation line.
            reply(out, "220-hello\r\n220 ready");
            for (String line; (line = in.readLine()) != null; ) {
                log.add(line);
                // Splits on the first word; arg is the rest, trimmed. PASS is accepted only for
                // user u with password p, and MLSD, when refused, closes the pending data listener
                // and answers 500.
                String verb = line.split(" ")[0], arg = line.substring(verb.length()).trim();
                if ("USER".equals(verb)) { user = arg; reply(out, "331 password"); }
                else if ("PASS".equals(verb)) reply(out, "u".equals(user) && "p".equals(arg) ? "230 in" : "530 no");
                else if ("TYPE".equals(verb) || "OPTS".equals(verb)) reply(out, "200 ok");
                else if ("PASV".equals(verb) && pasv) {
                    // The peer always listens on loopback, and data keeps only the latest
                    // listener, so each MLSD, LIST or RETR needs its own PASV or EPSV first.
                    data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                    int p = data.getLocalPort();
                    // The port is split into high and low bytes: 40000 gives 156,64 (156 × 256 +
                    // 64).
                    reply(out, "227 Entering Passive Mode (127,0,0,1," + p / 256 + "," + p % 256 + ")");
                } else if ("EPSV".equals(verb)) {
                    data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                    reply(out, "229 Entering Extended Passive Mode (|||" + data.getLocalPort() + "|)");
                } else if ("MLSD".equals(verb) && !mlsd) { data.close(); reply(out, "500 unknown"); }
                else if ("MLSD".equals(verb) || "LIST".equals(verb)) transfer(out, data, listing(arg, "MLSD".equals(verb)), arg.endsWith("/bad"));
                else if ("RETR".equals(verb)) transfer(out, data, "x".repeat(10000), false);
                else if ("QUIT".equals(verb)) { reply(out, "221 bye"); return; }
                else reply(out, "502 not here");
            }
        }

        private String listing(String dir, boolean mlsd) {
            Set<String> lines = new LinkedHashSet<>();
            for (String f : files) {
                // Lists only the entries directly under dir; deeper files collapse into their
                // first path segment as a directory.
                if (!f.startsWith(dir + "/")) continue;
                String rest = f.substring(dir.length() + 1);
                boolean sub = rest.contains("/");
                String name = sub ? rest.substring(0, rest.indexOf('/')) : rest;
                // The set removes repeats, so /music/sub appears once in the /music listing even
                // though two files sit under it. MLSD lines use facts followed by a space, and
                // LIST lines use the ls long format.
                lines.add(mlsd ? (sub ? "type=dir;" : "type=file;size=10000;") + " " + name
                        : (sub ? "drwxr-xr-x" : "-rw-r--r--") + " 1 ftp ftp 10000 Jan 01 00:00 " + name);
            }
            // Every line ends in CRLF, the last one included.
            return String.join("\r\n", lines) + "\r\n";
        }

        private void transfer(OutputStream out, ServerSocket data, String body, boolean breaks) throws IOException {
            // The 150 reply goes out before accepting the data connection, because the client
            // connects only after reading it.
            reply(out, "150 opening");
            try (Socket d = data.accept()) {
                d.getOutputStream().write(body.getBytes(UTF_8));
                // A linger of 0 makes the close send a reset instead of a normal end of stream.
                if (breaks) d.setSoLinger(true, 0); // reset, not closed
            }
            data.close();
            reply(out, breaks ? "426 connection broken" : "226 done");
        }

        private void reply(OutputStream out, String r) throws IOException { out.write((r + "\r\n").getBytes(UTF_8)); }
    }
}
