/*
 * Lists WebDAV collections with PROPFIND Depth: 1 and walks them recursively, adding audio file
 * URLs as remote tracks. scan builds the request headers once and shares them across every walk
 * level. walk resolves each listed href against its directory, recursing into collections and
 * filtering files by extension. list parses multistatus responses with prefix-agnostic regexes.
 * unescape decodes XML entities and is also used by UpnpClient.
 */
package com.solviro.player;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 极简 WebDAV 客户端：PROPFIND Depth:1 列目录，直接解 multistatus XML。 */
public class WebDav {

    /**
     * Asks only for resourcetype, which is enough to tell collections from files.
     */
    private static final String PROPFIND_BODY =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        + "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/></d:prop></d:propfind>";

    public static class Entry {
        public String href;          // 解转义后的 href（相对或绝对）
        public boolean dir;
    }

    /** 递归扫 WebDAV 目录，把可播放音频 URL 加进 out。 */
    public static void scan(Config.Source src, List<Track> out, Set<String> seen,
                            Library.Progress p) throws IOException {
        // src.url must be non-null; the trailing slash makes relative hrefs resolve inside the
        // directory rather than beside it.
        String base = src.url.trim();
        if (!base.endsWith("/")) base += "/";
        Map<String, String> headers = new HashMap<>();
        headers.putAll(Net.basicAuth(src.user, src.pass));
        // Depth 1 returns the directory itself plus its direct children.
        headers.put("Depth", "1");
        headers.put("Content-Type", "text/xml; charset=utf-8");
        walk(base, headers, 0, out, seen, p);
    }

    private static void walk(String dir, Map<String, String> headers, int depth,
                             List<Track> out, Set<String> seen, Library.Progress p) {
        // Depths 0 to 3 are listed; the track cap is checked only on entry.
        if (depth > 3 || out.size() > 30000) return; // 限深+总量防炸
        List<Entry> entries;
        try {
            entries = list(dir, headers);
        } catch (Throwable t) {
            if (p != null) p.status("WebDAV 打不开：" + dir);
            Log.e("SolviRo", "webdav walk failed: " + dir, t);
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            String full = Net.resolve(dir, e.href);
            if (e.dir) {
                // A Depth 1 listing includes the directory itself; skipping it when it resolves to
                // dir (with or without the trailing slash, however percent-encoded) prevents
                // endless recursion into the same URL.
                if (!sameDir(full, dir)) walk(full, headers, depth + 1, out, seen, p);
            } else {
                int q = full.indexOf('?');
                // The query is stripped only for the extension check, e.g. a/b.mp3?t=1 is tested
                // as a/b.mp3, but the full URL is stored.
                String noQuery = q > 0 ? full.substring(0, q) : full;
                if (!Library.isAudio(noQuery)) continue;
                if (!seen.add(full)) continue;
                out.add(Track.remote(null, full));
            }
        }
    }

    private static boolean sameDir(String a, String b) {
        return android.net.Uri.decode(a.replaceAll("/+$", ""))
                .equalsIgnoreCase(android.net.Uri.decode(b.replaceAll("/+$", "")));
    }

    private static List<Entry> list(String path, Map<String, String> headers) throws IOException {
        // The status code is only logged; whatever body comes back is parsed, so an error page
        // simply yields no entries.
        Net.Resp resp = Net.rawHttp("PROPFIND", path, headers, PROPFIND_BODY, 12000);
        Log.i("SolviRo", "PROPFIND " + path + " -> " + resp.code + " (" + resp.body.length() + "B)");
        String xml = resp.body;
        List<Entry> res = new ArrayList<>();
        // 忽略 multistatus 嵌套命名空间，粗解 <response> 块
        Matcher rm = P_RESPONSE.matcher(xml);
        while (rm.find()) {
            String body = rm.group(1);
            Matcher hm = P_HREF.matcher(body);
            if (!hm.find()) continue;
            Entry e = new Entry();
            e.href = unescape(hm.group(1).trim());
            // A collection element anywhere in the response block marks the entry as a directory.
            e.dir = P_COLLECTION.matcher(body).find();
            res.add(e);
        }
        return res;
    }

    // 解码 XML 实体。&amp; 与数字引用同一遍解、最后解（否则 &amp;lt;、&amp;#38; 会被二次展开）
    static String unescape(String s) {
        // Null becomes an empty string, so callers can trim the result directly.
        if (s == null) return "";
        s = s.replace("&lt;", "<");
        s = s.replace("&gt;", ">");
        s = s.replace("&quot;", "\"");
        s = s.replace("&apos;", "'");
        s = s.replace("&#39;", "'");
        // 十进制或十六进制数字引用 &#224; &#x4E2D;，以及 &amp;
        Matcher nm = Pattern.compile("&#(x?[0-9a-fA-F]+);|&amp;").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (nm.find()) {
            String raw = nm.group(1);
            int cp;
            try {
                if (raw == null)
                    cp = '&';
                else if (raw.startsWith("x") || raw.startsWith("X"))
                    cp = Integer.parseInt(raw.substring(1), 16);
                else
                    cp = Integer.parseInt(raw);
                // quoteReplacement keeps a decoded $ or backslash from being read as group syntax.
                nm.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(cp))));
            } catch (Throwable t) {
                nm.appendReplacement(sb, Matcher.quoteReplacement(nm.group(0)));
            }
        }
        nm.appendTail(sb);
        return sb.toString();
    }

    // <d:response> / <D:response> / <response>：
    // 匹配任何命名空间前缀（或无前缀），把内容抓出来。
    private static final Pattern P_RESPONSE = Pattern.compile(
        "<(?:[\\w-]+:)?response[^>]*>(.*?)</(?:[\\w-]+:)?response>",
        Pattern.DOTALL);
    private static final Pattern P_HREF = Pattern.compile(
        "<(?:[\\w-]+:)?href[^>]*>(.*?)</(?:[\\w-]+:)?href>",
        Pattern.DOTALL);
    /**
     * Matches only the opening of the tag, so both <d:collection/> and <collection></collection>
     * count.
     */
    private static final Pattern P_COLLECTION = Pattern.compile(
        "<(?:[\\w-]+:)?collection",
        Pattern.CASE_INSENSITIVE);
}
