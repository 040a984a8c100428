/*
 * Finds UPnP media servers on the local network and turns their content into remote tracks.
 * discover sends one SSDP M-SEARCH to the multicast group and collects LOCATION headers from
 * replies until a deadline. For each new location, describe fetches the description document to
 * get the friendly name and the ContentDirectory control URL. scan then picks one server, and
 * browse walks its tree from object "0", calling soapBrowse once per container. DIDL-Lite
 * containers and items are matched with regular expressions rather than an XML parser. The
 * caller's seen set keeps track URLs unique across the whole scan.
 */
package com.solviro.player;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** UPnP 控制点：
 *  1) SSDP 多播 M-SEARCH 发现 MediaServer；
 *  2) 拉设备描述 XML，定位 ContentDirectory 的 controlURL；
 *  3) SOAP Browse 递归列出所有 <res> = 可播放媒体 URL。
 */
public class UpnpClient {

    /**
     * Standard SSDP multicast group and port; the M-SEARCH is sent here and replies come back to
     * this socket's own port.
     */
    private static final String SSDP_ADDR = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    /**
     * Only devices matching this search target are expected to answer.
     */
    private static final String SEARCH_TARGET = "urn:schemas-upnp-org:device:MediaServer:1";

    /**
     * Built only by describe, which returns a Server only when controlUrl was found.
     */
    public static class Server {
        public String location;    // description.xml URL
        public String controlUrl;  // ContentDirectory controlURL
        public String name;
        /**
         * Name used in status text, with a fixed fallback when name is null.
         */
        public String label() { return name != null ? name : "DLNA 服务器"; }
    }

    /** 广播发现所有 MediaServer，按 location 去重。 */
    public static List<Server> discover(int timeoutMs) {
        // Never throws: any failure ends discovery and returns whatever servers were already
        // collected, possibly none.
        List<Server> out = new ArrayList<>();
        MulticastSocket sock = null;
        try {
            sock = new MulticastSocket();
            // A short receive timeout makes receive return regularly so the loop can re-check the
            // deadline; timeouts are simply retried.
            sock.setSoTimeout(400);
            // MX: 2 lets servers delay their reply by up to 2 s, which is why the listening window
            // below is at least one second.
            String msg = "M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: " + SSDP_ADDR + ":" + SSDP_PORT + "\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: 2\r\n"
                    + "ST: " + SEARCH_TARGET + "\r\n\r\n";
            byte[] mb = msg.getBytes("UTF-8");
            sock.send(new DatagramPacket(mb, mb.length,
                    InetAddress.getByName(SSDP_ADDR), SSDP_PORT));

            // Listening window, e.g. timeoutMs 2500 listens for 2.5 s, while 300 is raised to 1 s.
            long end = System.currentTimeMillis() + Math.max(1000, timeoutMs);
            // One buffer is reused for every packet; only the first getLength bytes of the latest
            // reply are decoded.
            byte[] buf = new byte[4096];
            while (System.currentTimeMillis() < end) {
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                try { sock.receive(pkt); } catch (SocketTimeoutException e) { continue; }
                String resp = new String(pkt.getData(), 0, pkt.getLength(), "UTF-8");
                String loc = header(resp, "LOCATION");
                if (loc == null) continue;
                boolean dup = false;
                // Only locations already in out count as duplicates, so a location whose describe
                // failed is fetched again if it replies again.
                for (int i = 0; i < out.size(); i++) if (loc.equals(out.get(i).location)) { dup = true; break; }
                if (dup) continue;
                // The description fetch runs inside the receive loop, so a slow server holds up
                // the loop and can push it past the deadline.
                Server s = describe(loc);
                if (s != null) out.add(s);
            }
        } catch (Throwable t) {
        } finally {
            try { if (sock != null) sock.close(); } catch (Throwable ig) {}
        }
        return out;
    }

    /**
     * Matches the header name case-insensitively and splits at the first colon, so the colons
     * inside a URL value stay in the returned value; returns null when no line matches.
     */
    private static String header(String resp, String name) {
        String[] lines = resp.split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            if (c > 0 && lines[i].substring(0, c).trim().equalsIgnoreCase(name)) {
                return lines[i].substring(c + 1).trim();
            }
        }
        return null;
    }

    /**
     * Returns null on any fetch or parse failure, or when no ContentDirectory service with a
     * controlURL is found.
     */
    private static Server describe(String location) {
        try {
            String xml = Net.request("GET", location, null, null, 6000);
            Server s = new Server();
            s.location = location;
            Matcher m = P_FRIENDLY.matcher(xml);
            s.name = m.find() ? WebDav.unescape(m.group(1).trim()) : "DLNA 服务器";
            // 找 ContentDirectory 服务的 controlURL
            Matcher sm = P_SERVICE.matcher(xml);
            // Services are checked in document order; the first ContentDirectory with a controlURL
            // wins, and its possibly relative URL is resolved against the description location.
            while (sm.find()) {
                String svc = sm.group(1);
                if (svc.contains("ContentDirectory")) {
                    Matcher cm = P_CONTROL_URL.matcher(svc);
                    if (cm.find()) {
                        s.controlUrl = Net.resolve(location, WebDav.unescape(cm.group(1).trim()));
                        break;
                    }
                }
            }
            if (s.controlUrl == null) return null;
            return s;
        } catch (Throwable t) {
            return null;
        }
    }

    // ---- 扫描入口 ----

    /** 发现 DLNA 服务器并把可播放媒体 URL 加进 out。source==null/空 则扫描首个发现的服务器。 */
    public static void scan(Config.Source src, List<Track> out, Set<String> seen,
                            Library.Progress p) {
        // Discovery always listens for 2.5 s here, regardless of the source.
        List<Server> servers = discover(2500);
        if (servers.isEmpty()) {
            if (p != null) p.status("没发现局域网 DLNA 服务器");
            return;
        }
        // 若 src.url 填了服务器名就只扫该服务器，否则取第一台
        Server target = servers.get(0);
        if (src != null && src.url != null && src.url.trim().length() > 0) {
            String want = src.url.trim();
            for (int i = 0; i < servers.size(); i++) {
                // An exact, case-insensitive friendly-name match selects the server; if none
                // matches, the first server is used without notice.
                if (want.equalsIgnoreCase(servers.get(i).name)) { target = servers.get(i); break; }
            }
        }
        if (p != null) p.status("浏览 " + target.label() + " …");
        // "0" is the ContentDirectory root object.
        browse(target, "0", 0, out, seen, p);
    }

    private static void browse(Server s, String objectId, int depth,
                               List<Track> out, Set<String> seen, Library.Progress p) {
        // Depths 0 to 2 are browsed, i.e. the root plus two levels. The 30000 cap is checked only
        // on entry, so one page can push out past it.
        if (depth > 2 || out.size() > 30000) return;
        String result;
        try {
            result = soapBrowse(s, objectId);
        } catch (Throwable t) {
            return;
        }
        // 结果是 DIDL-Lite 文档
        // 子容器 → 继续递归
        Matcher cMatcher = P_CONTAINER.matcher(result);
        // Child IDs are collected first, so this container's items are added before any recursion.
        List<String> childIds = new ArrayList<>();
        while (cMatcher.find()) {
            String body = cMatcher.group(1);
            Matcher idm = P_ID.matcher(body);
            // The captured body starts right after the element name, so it includes the opening
            // tag's attributes; the first id="…" is the container's own ID.
            if (idm.find()) childIds.add(idm.group(1));
        }
        // 可播放条目
        Matcher iMatcher = P_ITEM.matcher(result);
        while (iMatcher.find()) {
            String body = iMatcher.group(1);
            Matcher tm = P_TITLE.matcher(body);
            Matcher rm = P_RES.matcher(body);
            // Items without a res element are skipped, and only the first res is used.
            if (rm.find()) {
                String url = WebDav.unescape(rm.group(1).trim());
                if (url.length() == 0) continue;
                String title = tm.find() ? WebDav.unescape(tm.group(1).trim()) : null;
                // seen.add returns false for a URL already added by any earlier call, so
                // duplicates are dropped.
                if (!seen.add(url)) continue;
                out.add(Track.remote(title, url));
            }
        }
        // At most 20 child containers are followed per container.
        for (int i = 0; i < childIds.size() && i < 20; i++) {
            browse(s, childIds.get(i), depth + 1, out, seen, p);
        }
    }

    /**
     * Requests only one page of direct children, starting at index 0 with at most 300 entries;
     * later children are not fetched.
     */
    private static String soapBrowse(Server s, String objectId) throws Exception {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">"
                + "<ObjectID>" + objectId + "</ObjectID>"
                + "<BrowseFlag>BrowseDirectChildren</BrowseFlag>"
                + "<Filter>*</Filter>"
                + "<StartingIndex>0</StartingIndex>"
                + "<RequestedCount>300</RequestedCount>"
                + "<SortCriteria></SortCriteria>"
                + "</u:Browse></s:Body></s:Envelope>";
        Map<String, String> h = new HashMap<>();
        h.put("Content-Type", "text/xml; charset=\"utf-8\"");
        h.put("SOAPACTION", "\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\"");
        String soap = Net.request("POST", s.controlUrl, h, body, 12000);
        // <Result> 里是转义的 DIDL-Lite
        int a = soap.indexOf("<Result>");
        if (a < 0) a = soap.indexOf("&lt;DIDL-Lite");
        if (a < 0) return soap;
        int b = soap.indexOf("</Result>");
        // Without a closing tag after the start, everything from the start onward is used.
        String payload = b > a ? soap.substring(a + "<Result>".length(), b) : soap.substring(a);
        // Escaped DIDL is decoded once, so the container and item patterns see real tags.
        if (payload.contains("&lt;")) payload = WebDav.unescape(payload);
        return payload;
    }

    /**
     * The patterns accept any namespace prefix or none; DOTALL lets bodies span lines, and the
     * lazy group stops at the first closing tag.
     */
    private static final Pattern P_FRIENDLY = Pattern.compile("<(?:[\\w-]+:)?friendlyName[^>]*>(.*?)</(?:[\\w-]+:)?friendlyName>", Pattern.DOTALL);
    private static final Pattern P_SERVICE = Pattern.compile("<(?:[\\w-]+:)?service>(.*?)</(?:[\\w-]+:)?service>", Pattern.DOTALL);
    private static final Pattern P_CONTROL_URL = Pattern.compile("<(?:[\\w-]+:)?controlURL[^>]*>(.*?)</(?:[\\w-]+:)?controlURL>", Pattern.DOTALL);
    private static final Pattern P_CONTAINER = Pattern.compile("<(?:[\\w-]+:)?container\\b(.*?)</(?:[\\w-]+:)?container>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern P_ITEM = Pattern.compile("<(?:[\\w-]+:)?item\\b(.*?)</(?:[\\w-]+:)?item>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern P_TITLE = Pattern.compile("<(?:[\\w-]+:)?title[^>]*>(.*?)</(?:[\\w-]+:)?title>", Pattern.DOTALL);
    private static final Pattern P_RES = Pattern.compile("<(?:[\\w-]+:)?res\\b[^>]*>(.*?)</(?:[\\w-]+:)?res>", Pattern.DOTALL);
    /**
     * Case-sensitive, so parentID="…" does not match and the object's own id is taken.
     */
    private static final Pattern P_ID = Pattern.compile("id=\"([^\"]*)\"");
}
