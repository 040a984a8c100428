/*
 * Runs a small hand-written HTTP/1.1 server on one port. start binds a ServerSocket and starts an
 * accept thread, and every accepted connection gets its own thread that parses one request,
 * dispatches it by path, replies and then closes the socket. Browser endpoints turn the player,
 * track list, favourites, playlists and config into hand-built JSON, while command and config
 * endpoints change PlayerEngine, Playlists or Config before they reply. The same server answers
 * UPnP description, SCPD, SOAP control and event subscription requests by delegating to an
 * optional UpnpServer. The track list, playlists, rescanner and UpnpServer come in through setters
 * and are read by every connection thread.
 */
package com.solviro.player;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * 移动版入口：内嵌 HTTP 服务，用手机/电脑浏览器访问。
 *   GET  /              网页控制台
 *   GET  /api/state     {playing,status,pos,dur,vol,index,count,queue,title,sub,album,source,...}
 *   GET  /api/tracks    [{i,title,sub,remote,fav,path}]
 *   GET  /api/config    {ip,port,name,roots[],sources[]}  （手机端可远程改配置）
 *   POST /api/config    action=addroot&value= / delroot&value= / cleanroots / delsrc&value= / setlang&value= / addsrc&type=&label=&url=&user=&pass=
 *   GET  /api/cmd       do=play|pause|toggle|stop|next|prev|vol|seek|seekpct|playat|rescan|push|clearq|delq|playq ; v=参数
 *   GET  /media?i=N     本地音频文件的原始字节（远程曲目返回 501）
 *   GET  /dmr/desc.xml  UPnP 设备描述
 */
public class Httpd {
    /**
     * Called for do=rescan; if none has been set, that command does nothing.
     */
    public interface Rescanner { void rescan(); }

    private final Context ctx;
    private final PlayerEngine player;
    /**
     * Positions in this list are the "i" values used by /api/tracks, /media, playat and track=
     * parameters, so replacing the list through setTracks changes what those numbers refer to.
     */
    private List<Track> tracks = new ArrayList<>();
    private Rescanner rescanner;
    /**
     * Optional: while it is null, favourite and playlist reads report empty data and changes are
     * ignored.
     */
    private Playlists pl;
    /**
     * Optional: while it is null, /dmr/desc.xml returns an empty body, /dmr/control/ and SCPD
     * paths fall through to 404, and event requests still get a reply.
     */
    private UpnpServer upnp;
    public void setUpnp(UpnpServer u) { upnp = u; }
    private ServerSocket server;
    /**
     * volatile because stop() clears it from another thread, and the accept loop reads it to tell
     * a shutdown from an ordinary accept failure.
     */
    private volatile boolean running;
    private int port;

    public Httpd(Context ctx, PlayerEngine player, int port) {
        this.ctx = ctx.getApplicationContext(); this.player = player; this.port = port;
    }
    public void setRescanner(Rescanner r) { rescanner = r; }
    /**
     * A null argument becomes a new empty list, so tracks is never null; a non-null list is stored
     * by reference.
     */
    public void setTracks(List<Track> t) { tracks = t == null ? new ArrayList<>() : t; }
    public void setPlaylists(Playlists p) { pl = p; }

    public int port() { return port; }
    public boolean isRunning() { return running; }

    /**
     * synchronized with stop() so that a start and a stop cannot interleave; calling start again
     * while already running does nothing.
     */
    public synchronized void start() {
        if (running) return;
        // SO_REUSEADDR is set before bind so that a restart can rebind the port while an earlier
        // socket is still closing; InetSocketAddress(port) binds every interface.
        try { server = new ServerSocket(); server.setReuseAddress(true); server.bind(new InetSocketAddress(port)); running = true; }
        catch (Throwable e) { running = false; return; }
        // The accept thread starts only after a successful bind; on failure start returns quietly
        // with running false, which callers can check through isRunning.
        new Thread(new Runnable() { public void run() { acceptLoop(); } }, "httpd").start();
    }

    public synchronized void stop() {
        // The flag is cleared before the socket is closed, so the exception that close causes in
        // accept() is read as a shutdown and the loop exits.
        running = false;
        try { if (server != null) server.close(); } catch (Throwable ignore) {}
        server = null;
    }

    private void acceptLoop() {
        while (running) {
            final Socket sock;
            try { sock = server.accept(); } catch (Throwable e) {
                // A failure while still running is treated as transient, and the loop keeps
                // accepting.
                if (!running) return; continue;
            }
            new Thread(new Runnable() { public void run() {
                // Any exception from handle is dropped, and the socket is always closed here; the
                // response helpers only half-close it.
                try { handle(sock); } catch (Throwable ignore) {} finally { try { sock.close(); } catch (Throwable i) {} }
            } }, "http-conn").start();
        }
    }

    // ==================== 请求处理 ====================
    private void handle(Socket s) throws IOException {
        // 15-second read timeout: a client that stalls in the header or body makes read throw, and
        // the connection thread ends.
        s.setSoTimeout(15000);
        InputStream in = s.getInputStream();
        // 读请求头（直到 CRLFCRLF）
        ByteArrayOutputStream hb = new ByteArrayOutputStream();
        // state tracks the CR LF CR LF terminator: CR moves 0→1 and 2→3, LF moves 1→2 and 3→4, and
        // any other byte resets it to 0. For "Host: x\r\n\r\n" it reaches 4 on the final LF.
        int b, state = 0; // 简易头部结束检测
        while ((b = in.read()) >= 0) {
            hb.write(b);
            if ((state == 0 || state == 2) && b == '\r') state++;
            else if ((state == 1 || state == 3) && b == '\n') state++;
            else state = 0;
            if (state == 4) break;
            // Once the header grows past 32 KiB, reading stops and the bytes collected so far are
            // parsed as they are.
            if (hb.size() > 32 * 1024) break;
        }
        // ISO-8859-1 maps each byte to one char, so header bytes come through unchanged whatever
        // they encode.
        String head = new String(hb.toByteArray(), "ISO-8859-1");
        String[] lines = head.split("\r\n");
        if (lines.length == 0) return;
        String[] first = lines[0].split(" ");
        // Without both a method and a target, the connection is dropped with no response.
        if (first.length < 2) return;
        String method = first[0].toUpperCase();
        String target = first[1];
        java.util.Map<String, String> hdr = new java.util.HashMap<String, String>();
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            // Header names are lowercased so lookups such as "content-length" and "soapaction"
            // ignore case; a repeated header keeps its last value.
            if (c > 0) hdr.put(lines[i].substring(0, c).trim().toLowerCase(), lines[i].substring(c + 1).trim());
        }
        // SOAP/POST 的表单体
        int clen = 0;
        // A missing or non-numeric Content-Length leaves clen at 0, so no body is read.
        try { String c = hdr.get("content-length"); if (c != null) clen = Integer.parseInt(c.trim()); } catch (Throwable ig) {}
        if (clen < 0) clen = 0;
        // The initial capacity is capped at 8192 so that a large declared length does not allocate
        // up front; the buffer grows as bytes arrive.
        ByteArrayOutputStream bodyBuf = new ByteArrayOutputStream(Math.min(clen, 8192));
        byte[] chunk = new byte[8192];
        int rd = 0;
        // read 可能一次只返回部分字节，循环读够 Content-Length
        while (rd < clen) {
            int r = in.read(chunk, 0, Math.min(chunk.length, clen - rd));
            // At end of stream the body is whatever arrived so far.
            if (r <= 0) break;
            bodyBuf.write(chunk, 0, r); rd += r;
        }
        String body = new String(bodyBuf.toByteArray(), "UTF-8");

        String path = target, query = "";
        int q = target.indexOf('?');
        if (q >= 0) { path = target.substring(0, q); query = target.substring(q + 1); }
        java.util.Map<String, String> qs = parseQuery(query);
        // Form fields in a POST body are merged over the query string, so a body value replaces a
        // query value with the same name. SOAP bodies under /dmr/control are XML and are kept out.
        if ("POST".equals(method) && body.length() > 0 && !path.startsWith("/dmr/control")) {
            qs.putAll(parseQuery(body));
        }

        // Routes are tried in this order, and the first match writes its reply and returns;
        // anything unmatched ends at notFound.
        if ("/".equals(path) || "/index.html".equals(path)) { html(s, consoleHtml()); return; }
        if ("/favicon.ico".equals(path)) {
            // A bare 204 written directly, without send's headers or half-close; the socket is
            // closed by the connection thread.
            OutputStream o = s.getOutputStream(); o.write("HTTP/1.1 204 No Content\r\n\r\n".getBytes()); return;
        }
        if ("/api/state".equals(path)) { json(s, stateJson()); return; }
        if ("/api/health".equals(path)) { json(s, healthJson()); return; }
        if ("/api/queue".equals(path)) { json(s, queueJson()); return; }
        if ("/api/tracks".equals(path)) { json(s, tracksJson()); return; }
        if ("/api/config".equals(path)) {
            // POST applies the change first, so the JSON returned already reflects it; GET only
            // reads.
            if ("POST".equals(method)) configChange(qs);
            json(s, configJson()); return;
        }
        // Always answers ok:true, even for an unknown command or a bad argument, because command
        // swallows those cases.
        if ("/api/cmd".equals(path)) { command(qs); json(s, "{\"ok\":true}"); return; }
        if ("/media".equals(path)) { media(s, qs); return; }
        // favHandle ignores anything but POST, so a GET just returns the current favourites.
        if ("/api/fav".equals(path)) { favHandle(method, qs); json(s, favJson()); return; }
        if ("/api/playlists".equals(path)) {
            if ("POST".equals(method)) playlistsChange(qs);
            json(s, playlistsJson()); return;
        }
        // 按已保存 SMB 源（i=索引）或临时 url/user/pass 一键挂载
        if ("/api/smbtest".equals(path)) {
            Config.Source src = null;
            String iq = qs.get("i");
            if (iq != null) {
                // An unparsable or out-of-range index leaves src null, and the check below answers
                // ok:false.
                try { src = Config.sources(ctx).get(Integer.parseInt(iq.trim())); } catch (Throwable ig) {}
            } else if (qs.get("url") != null) {
                // A source built from the request fields for this one mount attempt; nothing in
                // this branch saves it.
                src = new Config.Source("smb", qs.get("label"), qs.get("url"), qs.get("user"), qs.get("pass"));
            }
            if (src == null || src.url == null || src.url.trim().length() == 0) {
                json(s, "{\"ok\":false,\"msg\":\"" + jesc("没拿到 SMB 地址") + "\"}"); return;
            }
            String err = SmbMount.mount(ctx, src);
            // mount returns null on success and otherwise an error message, which is passed back
            // as msg.
            boolean ok = (err == null);
            json(s, "{\"ok\":" + ok + ",\"msg\":\""
                    + jesc(ok ? "已挂载：" + SmbMount.mountPointFor(src.url) : err) + "\"}");
            return;
        }
        // ---- UPnP: 设备描述 / SCPD / 控制 / 事件 ----
        if ("/dmr/desc.xml".equals(path)) { xml(s, upnp != null ? upnp.deviceXml() : ""); return; }
        if (path.startsWith("/dmr/") && path.endsWith(".xml") && upnp != null) {
            // Strips "/dmr/" (5 chars) and ".xml" (4 chars), so /dmr/abc.xml asks for the SCPD
            // named "abc". desc.xml has already been matched above.
            xml(s, UpnpServer.scpd(path.substring(5, path.length() - 4))); return;
        }
        if (path.startsWith("/dmr/control/") && upnp != null) {
            String svc = path.substring("/dmr/control/".length());
            // The service name is the path tail; the SOAPAction header and the raw XML body are
            // passed through unchanged.
            xml(s, upnp.handleSoap(svc, hdr.get("soapaction"), body)); return;
        }
        if (path.startsWith("/dmr/event/")) {
            String svc = path.substring("/dmr/event/".length());
            if ("SUBSCRIBE".equals(method)) {
                String cb = hdr.get("callback");
                // The CALLBACK header holds a URL in angle brackets; the first bracketed part is
                // taken, and a value without brackets is used trimmed as it is.
                if (cb != null) { cb = cb.trim(); int lt = cb.indexOf('<'), gt = cb.indexOf('>');
                    if (lt >= 0 && gt > lt) cb = cb.substring(lt + 1, gt); }
                int tmo = parseTimeout(hdr.get("timeout"));
                String sidH = hdr.get("sid");
                String sid;
                // A non-empty SID header means renewal: renew returns the SID to report, or null
                // for an unknown one, which is answered with 412. With no SID this is a new
                // subscription, and it needs a callback.
                if (sidH != null && sidH.trim().length() > 0) {
                    sid = upnp != null ? upnp.renew(sidH.trim(), tmo) : null;
                    if (sid == null) { preconditionFailed(s); return; }
                } else {
                    if (upnp == null || cb == null || cb.length() == 0) { preconditionFailed(s); return; }
                    sid = upnp.subscribe(svc, cb, tmo);
                }
                subscribeOk(s, sid, tmo); return;
            } else if ("UNSUBSCRIBE".equals(method)) {
                String sidH = hdr.get("sid");
                if (upnp != null && sidH != null) upnp.unsubscribe(sidH.trim());
                // Unsubscribe answers 200 whether or not the SID was known or upnp is set.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes()); return;
            }
            // 其它方法也回 200
            s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes()); return;
        }
        notFound(s);
    }

    private void command(java.util.Map<String, String> qs) {
        // A missing or unknown "do" does nothing. Numeric arguments are parsed inside try blocks,
        // so a missing v (which makes v.trim() throw) or a non-number is ignored.
        String d = qs.get("do"); if (d == null) return;
        String v = qs.get("v");
        if ("toggle".equals(d)) player.toggle();
        else if ("play".equals(d)) player.resume();
        else if ("pause".equals(d)) player.pause();
        else if ("stop".equals(d)) player.stop();
        else if ("next".equals(d)) player.next(false);
        else if ("prev".equals(d)) player.prev();
        else if ("vol".equals(d)) { try { player.setVolumePercent(Integer.parseInt(v.trim())); } catch (Throwable ig) {} }
        else if ("seek".equals(d)) { try { player.seekTo(Integer.parseInt(v.trim())); } catch (Throwable ig) {} }
        else if ("seekpct".equals(d)) { try { int per = Integer.parseInt(v.trim());
            // seekpct is in thousandths, not percent: v=250 with dur 200000 ms seeks to
            // 200000*250/1000 = 50000 ms. The long cast keeps dur*per from overflowing int, and a
            // zero duration skips the seek.
            int dur = player.durationMs(); if (dur > 0) player.seekTo((int) ((long) dur * per / 1000)); } catch (Throwable ig) {} }
        else if ("playat".equals(d)) { try { player.setQueue(tracks); player.playAt(Integer.parseInt(v.trim())); } catch (Throwable ig) {} }
        else if ("rescan".equals(d)) { if (rescanner != null) rescanner.rescan(); }
        else if ("push".equals(d)) { // 推送：url,title(,now=1 立即播放)
            String u = qs.get("url"), t = qs.get("title");
            if (u == null || u.length() == 0) return;
            // Only now=1 plays the URL at once; any other value appends it to the push queue. The
            // title may be null.
            boolean now = "1".equals(qs.get("now"));
            if (now) player.playUrl(t, u); else player.pushNext(t, u);
        }
        else if ("clearq".equals(d)) { player.pushQueueClear(); }
        else if ("delq".equals(d)) { try { player.pushQueueRemove(Integer.parseInt(v.trim())); } catch (Throwable ig) {} }
        else if ("playq".equals(d)) { // v=队列下标：立即播这条，并从队列移除
            // Push-queue entries are [url, title] arrays (see queueJson), so pushNow receives the
            // title first and then the URL.
            try { List<String[]> q = player.pushQueue(); int i = Integer.parseInt(v.trim());
                  // An index outside the queue does nothing.
                  if (i >= 0 && i < q.size()) { player.pushQueueRemove(i);
                      player.pushNow(q.get(i)[1], q.get(i)[0]); } } catch (Throwable ig) {}
        }
    }

    /** 按下标取当前曲目表中的曲目，无效时返回 null。 */
    private Track trackAt(String idx) {
        try {
            // Null, empty and non-numeric indexes all throw here, are caught, and give null.
            int i = Integer.parseInt(idx.trim());
            if (i >= 0 && i < tracks.size()) return tracks.get(i);
        } catch (Throwable ig) {}
        return null;
    }

    private void favHandle(String method, java.util.Map<String, String> qs) {
        // Only POST changes favourites, and toggle is the only action; it is also the default when
        // action is missing.
        if (pl == null || !"POST".equals(method)) return;
        String a = qs.get("action"); if (a == null) a = "toggle";
        if ("toggle".equals(a)) {
            String path = qs.get("path");
            // An explicit path wins; otherwise the track index is looked up in the current list.
            if (path == null || path.length() == 0) {
                Track t = trackAt(qs.get("track") == null ? "" : qs.get("track"));
                if (t != null) path = t.path;
            }
            if (path != null) pl.toggleFav(path);
        }
    }

    private String favJson() {
        // Output is {"count":N,"paths":[...]}, where N comes from favCount and the array from
        // favPaths.
        StringBuilder sb = new StringBuilder("{\"count\":");
        if (pl == null) return sb.append("0,\"paths\":[]}").toString();
        sb.append(pl.favCount()).append(",\"paths\":[");
        List<String> ps = pl.favPaths();
        for (int i = 0; i < ps.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append('"').append(jesc(ps.get(i))).append('"');
        }
        sb.append("]}");
        return sb.toString();
    }

    private String playlistsJson() {
        StringBuilder sb = new StringBuilder("[");
        if (pl != null) {
            List<Playlists.PL> lists = pl.all();
            for (int i = 0; i < lists.size(); i++) {
                Playlists.PL list = lists.get(i); if (i > 0) sb.append(',');
                // Each playlist object carries its id, name, size and full path list.
                sb.append("{\"id\":\"").append(jesc(list.id)).append("\",\"name\":\"").append(jesc(list.name))
                  .append("\",\"size\":").append(list.size()).append(",\"paths\":[");
                for (int j = 0; j < list.paths.size(); j++) { if (j > 0) sb.append(','); sb.append('"').append(jesc(list.paths.get(j))).append('"'); }
                sb.append("]}");
            }
        }
        sb.append(']');
        return sb.toString();
    }

    private void playlistsChange(java.util.Map<String, String> qs) {
        if (pl == null) return;
        // action is required; id is read for every action, although create does not use it.
        String a = qs.get("action"); if (a == null) return; String id = qs.get("id");
        if ("create".equals(a)) { pl.create(qs.get("name")); }
        else if ("rename".equals(a)) { pl.rename(id, qs.get("name")); }
        else if ("delete".equals(a)) { pl.delete(id); }
        else if ("add".equals(a)) {
            String path = qs.get("path");
            if (path == null || path.length() == 0) { Track t = qs.get("track") != null ? trackAt(qs.get("track")) : null; if (t != null) path = t.path; }
            pl.add(id, path);
        } else if ("remove".equals(a)) { try { pl.removeAt(id, Integer.parseInt(qs.get("pos").trim())); } catch (Throwable ig) {} }
        else if ("play".equals(a)) { // 从自建歌单起播（跳过当前表里找不到的条目）
            // An unknown id plays nothing.
            Playlists.PL pp = pl.find(id); if (pp == null) return;
            java.util.List<Track> resolved = new java.util.ArrayList<Track>();
            // Saved paths are looked up in the current track list, and any missing entry is
            // dropped, so positions shift: saved [a,b,c] with b missing becomes [a,c], and pos=1
            // then refers to c.
            for (int i = 0; i < pp.paths.size(); i++) {
                Track t = trackByPath(pp.paths.get(i)); if (t != null) resolved.add(t);
            }
            // A missing or bad pos falls back to 0.
            int pos = 0; try { pos = Integer.parseInt(qs.get("pos").trim()); } catch (Throwable ig) {}
            player.playTracks(resolved, pos);
        }
    }

    private String healthJson() {
        return CoreService.healthStatic();
    }

    private String queueJson() {
        // The "i" written for each entry is the index that delq and playq take as v.
        List<String[]> q = player.pushQueue();
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < q.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append("{\"i\":").append(i).append(",\"title\":\"").append(jesc(q.get(i)[1]))
              .append("\",\"url\":\"").append(jesc(q.get(i)[0])).append("\"}");
        }
        sb.append(']'); return sb.toString();
    }

    /** 按路径在当前曲目表里找曲目。 */
    private Track trackByPath(String p) {
        if (p == null) return null;
        // Linear scan returning the first exact path match, so starting a playlist costs playlist
        // length times track count.
        for (int i = 0; i < tracks.size(); i++) if (p.equals(tracks.get(i).path)) return tracks.get(i);
        return null;
    }

    private String stateJson() {
        Track t = player.current();
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"playing\":").append(player.isPlaying()).append(",");
        sb.append("\"status\":\"").append(jesc(player.status())).append("\",");
        sb.append("\"pos\":").append(player.positionMs()).append(",");
        sb.append("\"dur\":").append(player.durationMs()).append(",");
        sb.append("\"vol\":").append(player.volumePercent()).append(",");
        sb.append("\"index\":").append(player.index()).append(",");
        // count is the size of this server's track list, queue is the push-queue size, and
        // queuelen (below) is the size of player.queue(), with null counted as 0.
        sb.append("\"count\":").append(tracks.size()).append(",");
        sb.append("\"queue\":").append(player.pushQueueSize()).append(",");
        sb.append("\"title\":\"").append(jesc(t == null ? "" : t.title)).append("\",");
        sb.append("\"sub\":\"").append(jesc(t == null ? "" : t.subtitle())).append("\",");
        sb.append("\"album\":\"").append(jesc(t == null ? "" : t.album)).append("\",");
        // source is "dlna" whenever player.fromDlna is set; otherwise it is "network" for a remote
        // current track and "local" otherwise, including when there is no current track.
        sb.append("\"source\":\"").append(player.fromDlna ? "dlna" : (t != null && t.remote ? "network" : "local")).append("\",");
        sb.append("\"shuffle\":").append(player.shuffle).append(",");
        sb.append("\"repeat\":").append(player.repeatAll).append(",");
        sb.append("\"prepared\":").append(player.isPrepared()).append(",");
        sb.append("\"queuelen\":").append(player.queue() == null ? 0 : player.queue().size()).append(",");
        sb.append("\"remote\":").append(t != null && t.remote);
        sb.append("}");
        return sb.toString();
    }

    private String tracksJson() {
        StringBuilder sb = new StringBuilder("[");
        // Output stops at 3000 entries; since it starts at 0 in order, each "i" still matches its
        // list position, and later tracks stay reachable by index through /media and playat.
        int max = Math.min(tracks.size(), 3000);
        for (int i = 0; i < max; i++) {
            Track t = tracks.get(i);
            if (i > 0) sb.append(',');
            sb.append("{\"i\":").append(i)
              .append(",\"title\":\"").append(jesc(t.title))
              .append("\",\"sub\":\"").append(jesc(t.subtitle()))
              .append("\",\"remote\":").append(t.remote)
              .append(",\"fav\":").append(pl != null && pl.isFav(t.path))
              .append(",\"path\":\"").append(jesc(t.path))
              .append("\"}");
        }
        sb.append(']');
        return sb.toString();
    }

    private String configJson() {
        List<String> roots = Config.localRoots(ctx);
        List<Config.Source> src = Config.sources(ctx);
        StringBuilder sb = new StringBuilder();
        sb.append("{\"ip\":\"").append(jesc(Net.localIp())).append("\",");
        sb.append("\"port\":").append(port).append(",");
        sb.append("\"name\":\"").append(jesc(Config.dlnaName(ctx))).append("\",");
        sb.append("\"roots\":[");
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) sb.append(',');
            String p = roots.get(i);
            boolean valid = p.startsWith("/");
            // valid means an absolute path, and exists also needs a directory there now;
            // cleanroots uses the same test.
            boolean exists = valid && new File(p).isDirectory();
            sb.append("{\"path\":\"").append(jesc(p)).append("\",")
              .append("\"valid\":").append(valid).append(",")
              .append("\"exists\":").append(exists).append("}");
        }
        sb.append("],\"sources\":[");
        for (int i = 0; i < src.size(); i++) {
            Config.Source s = src.get(i);
            if (i > 0) sb.append(',');
            // Each source lists only its index, type, summary and URL; its user and pass fields
            // are not written.
            sb.append("{\"i\":").append(i)
              .append(",\"type\":\"").append(jesc(s.type)).append("\"")
              .append(",\"summary\":\"").append(jesc(s.summary())).append("\"")
              .append(",\"url\":\"").append(jesc(s.url)).append("\"}");
        }
        sb.append("]}");
        return sb.toString();
    }

    private void configChange(java.util.Map<String, String> qs) {
        String action = qs.get("action"), value = qs.get("value");
        if (action == null) return;
        // addroot, delroot, setlang and delsrc need a value; unknown actions are ignored.
        if ("addroot".equals(action) && value != null) Config.addLocalRoot(ctx, value);
        else if ("delroot".equals(action) && value != null) Config.removeLocalRoot(ctx, value);
        else if ("cleanroots".equals(action)) {
            List<String> keep = new ArrayList<String>();
            for (String p : Config.localRoots(ctx)) {
                // Keeps only absolute paths that are existing directories right now, then
                // overwrites the saved list.
                if (p.startsWith("/") && new File(p).isDirectory()) keep.add(p);
            }
            Config.setLocalRoots(ctx, keep);
        }
        else if ("addsrc".equals(action)) {
            // Fields come straight from the request, and missing ones are null.
            Config.addSource(ctx, new Config.Source(qs.get("type"), qs.get("label"), qs.get("url"),
                    qs.get("user"), qs.get("pass")));
        } else if ("setlang".equals(action) && value != null) {
            Lang.setOverride(ctx, value.trim());
            // Logs both the stored override and the language that Lang.current() now reports.
            Log.i("SolviRo", "lang -> " + Lang.override(ctx) + " (" + Lang.current() + ")");
        }
        else if ("delsrc".equals(action) && value != null) {
            // value is a source's "i" as listed by configJson; a non-numeric value is ignored.
            try { Config.removeSource(ctx, Integer.parseInt(value.trim())); } catch (Throwable ig) {}
        }
    }

    // ==================== 工具 ====================
    /** 手工拼 JSON 字符串转义。 */
    private static String jesc(String s) {
        // null becomes an empty string, so absent fields still give valid JSON between the quotes.
        if (s == null) return "";
        StringBuilder o = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': o.append("\\\""); break;
                case '\\': o.append("\\\\"); break;
                case '\n': o.append("\\n"); break;
                case '\r': o.append("\\r"); break;
                case '\t': o.append("\\t"); break;
                default: if (c < 0x20) o.append(' '); else o.append(c);
            }
        }
        return o.toString();
    }

    private String consoleHtml() {
        // The first load is cached, including the fallback page when the asset is missing, so that
        // asset is not read again for this instance.
        if (pageCache != null) return pageCache;
        InputStream in = null;
        try {
            in = ctx.getAssets().open("console.html");
            pageCache = Net.readAll(in);
        } catch (Throwable e) {
            pageCache = "<html><body>console.html 缺失</body></html>";
        } finally { Net.close(in); }
        return pageCache;
    }
    private String pageCache;

    /**
     * All three wrappers send 200 with a UTF-8 body; Content-Length is the byte count, not the
     * char count.
     */
    private void html(Socket s, String b) throws IOException { send(s, "200 OK", "text/html; charset=utf-8", b.getBytes("UTF-8"), false); }
    private void json(Socket s, String b) throws IOException { send(s, "200 OK", "application/json; charset=utf-8", b.getBytes("UTF-8"), false); }
    private void xml(Socket s, String b) throws IOException { send(s, "200 OK", "text/xml; charset=\"utf-8\"", b.getBytes("UTF-8"), false); }

    private void subscribeOk(Socket s, String sid, int tmoSec) throws IOException {
        // 显式回写 SID 与 TIMEOUT（不经 send）
        java.io.OutputStream o = s.getOutputStream();
        // Clamps to 1..1800 seconds; 0 or a negative value becomes 1800.
        int t = (tmoSec > 0) ? Math.min(tmoSec, 1800) : 1800;
        String st = "HTTP/1.1 200 OK\r\n"
                + "SID: " + sid + "\r\n"
                + "TIMEOUT: Second-" + t + "\r\n"
                + "Server: Linux/3.0 UPnP/1.0 SolviRo/2.2\r\n"
                + "Content-Length: 0\r\n\r\n";
        o.write(st.getBytes("ISO-8859-1"));
        o.flush();
        finish(s);
    }

    /**
     * Parses the number after the first dash: "Second-300" gives 300 and "Second-3600" gives 1800.
     * A missing, "infinite", malformed or non-positive value gives 1800.
     */
    private int parseTimeout(String t) {
        if (t == null) return 1800;
        t = t.trim().toLowerCase();
        if (t.contains("infinite")) return 1800;
        int dash = t.indexOf('-');
        if (dash >= 0) {
            try {
                int n = Integer.parseInt(t.substring(dash + 1).trim());
                if (n > 0) return Math.min(n, 1800);
            } catch (Throwable ig) {}
        }
        return 1800;
    }

    private void preconditionFailed(Socket s) throws IOException {
        OutputStream o = s.getOutputStream();
        // Sent for a renewal with an unknown SID, or for a new subscription with no callback or no
        // UpnpServer.
        o.write("HTTP/1.1 412 Precondition Failed\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
        finish(s);
    }

    private void notFound(Socket s) throws IOException { send(s, "404 Not Found", "text/plain; charset=utf-8", "not found".getBytes("UTF-8"), false); }

    private void send(Socket s, String status, String type, byte[] body, boolean close) throws IOException {
        OutputStream o = s.getOutputStream();
        // Every reply through here says Connection: close and no-store; each connection serves a
        // single request.
        String h = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n\r\n"; // 非持久连接
        o.write(h.getBytes("ISO-8859-1"));
        o.write(body);
        o.flush();
        finish(s);
    }

    /** 半关闭写通道并稍等，连接随后由调用方关闭。 */
    private void finish(Socket s) {
        // shutdownOutput ends the stream so the client sees the end of the response; the short
        // pause lets it finish reading before the connection thread closes the socket.
        try { s.shutdownOutput(); } catch (Throwable ig) {}
        try { Thread.sleep(40); } catch (InterruptedException ig) {}
    }

    /** 把本地音频文件原始字节发给客户端。 */
    private void media(Socket s, java.util.Map<String, String> qs) throws IOException {
        int idx;
        // A missing i makes trim throw, and that is answered with 404 like a non-number.
        try { idx = Integer.parseInt(qs.get("i").trim()); } catch (Throwable e) { notFound(s); return; }
        if (idx < 0 || idx >= tracks.size()) { notFound(s); return; }
        Track t = tracks.get(idx);
        // Only tracks backed by a local file are streamed; remote ones get 501.
        if (t.remote) { // 远程曲目不在此提供
            send(s, "501 Not Implemented", "text/plain; charset=utf-8",
                    "远程曲目请直接在手机上播放".getBytes("UTF-8"), false); return;
        }
        File f = new File(t.path);
        // A missing or empty file gets 404.
        if (!f.exists() || f.length() == 0) { notFound(s); return; }
        OutputStream o = s.getOutputStream();
        // A Range header is not read: the whole file is always sent from byte 0 with status 200,
        // and the file length read here becomes Content-Length.
        String h = "HTTP/1.1 200 OK\r\nContent-Type: " + mime(f.getName()) + "\r\n"
                + "Content-Length: " + f.length() + "\r\n"
                + "Connection: close\r\n\r\n"; // 非持久连接，与 send 一致
        o.write(h.getBytes("ISO-8859-1"));
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            // The file is copied in 64 KiB chunks until read returns end of file.
            byte[] buf = new byte[65536]; int n;
            while ((n = fis.read(buf)) > 0) o.write(buf, 0, n);
            o.flush();
            finish(s); // 与 send 一致：先半关闭写通道
        } finally { Net.close(fis); }
    }

    private static String mime(String n) {
        // Matched by extension, ignoring case: "Song.FLAC" gives audio/flac, and an unknown
        // extension gives application/octet-stream.
        String x = n.toLowerCase();
        if (x.endsWith(".mp3")) return "audio/mpeg";
        if (x.endsWith(".flac")) return "audio/flac";
        if (x.endsWith(".wav")) return "audio/wav";
        if (x.endsWith(".m4a") || x.endsWith(".aac")) return "audio/mp4";
        if (x.endsWith(".ogg")) return "audio/ogg";
        if (x.endsWith(".ape")) return "audio/x-ape";
        return "application/octet-stream";
    }

    private static java.util.Map<String, String> parseQuery(String q) {
        java.util.Map<String, String> m = new java.util.HashMap<String, String>();
        if (q == null || q.length() == 0) return m;
        // Each &-separated part splits at its first '=', so "a=b=c" maps a to "b=c". A part
        // without '=' (or starting with it) is a key mapped to "". URLDecoder turns '+' into a
        // space, parts with bad % escapes are skipped, and a repeated key keeps its last value.
        String[] parts = q.split("&");
        for (int i = 0; i < parts.length; i++) {
            int c = parts[i].indexOf('=');
            try {
                if (c > 0) m.put(java.net.URLDecoder.decode(parts[i].substring(0, c), "UTF-8"),
                        java.net.URLDecoder.decode(parts[i].substring(c + 1), "UTF-8"));
                else if (parts[i].length() > 0) m.put(java.net.URLDecoder.decode(parts[i], "UTF-8"), "");
            } catch (Throwable ignore) {}
        }
        return m;
    }
}
