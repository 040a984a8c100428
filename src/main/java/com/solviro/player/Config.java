/*
 * Persists user settings in one private SharedPreferences file: a newline-joined list of local
 * scan roots, a newline-joined list of network sources with five URL-encoded, tab-joined fields
 * each, a web port and a DLNA name. Every mutator reads the whole list, changes it in memory and
 * writes it all back with a synchronous commit, so the next read sees the change. Readers fall
 * back to defaults when a key is absent.
 */
package com.solviro.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 用户配置：本地扫描根目录 / 网络源列表 / Web 端口 / DLNA 名称。全部持久化到 SharedPreferences。 */
public class Config {

    private static final String PREFS = "lemusic";
    private static final String K_ROOTS = "local_roots";   // \n 分隔
    private static final String K_SOURCES = "net_sources"; // 每行一条 type\tlabel\turl\tuser\tpass(各自 URL 编码)
    private static final String K_PORT = "web_port";
    private static final String K_NAME = "dlna_name";

    // 默认兜底根（未配置时使用）；用户可在界面增删
    private static final String[] DEFAULT_ROOTS = {
            "/mnt/usb", "/mnt/usbdrive", "/mnt/sda", "/mnt/media_rw", "/storage", "/sdcard",
    };

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---------------- 本地扫描根 ----------------
    public static List<String> localRoots(Context c) {
        String s = sp(c).getString(K_ROOTS, null);
        // Only a missing key yields the defaults; once saved, even an empty string reads as an
        // empty list, so removing every root does not bring the defaults back.
        if (s == null) return new ArrayList<>(Arrays.asList(DEFAULT_ROOTS));
        List<String> out = new ArrayList<>();
        // Lines are trimmed and blanks dropped, e.g. "a\n \nb" reads as [a, b].
        for (String line : s.split("\n")) {
            String t = line.trim();
            if (t.length() > 0) out.add(t);
        }
        return out;
    }

    /**
     * Each entry is trimmed and blanks are skipped; duplicates are written as given.
     */
    public static void setLocalRoots(Context c, List<String> roots) {
        StringBuilder sb = new StringBuilder();
        for (String r : roots) {
            String t = r.trim();
            if (t.length() == 0) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(t);
        }
        sp(c).edit().putString(K_ROOTS, sb.toString()).commit();
    }

    public static boolean addLocalRoot(Context c, String path) {
        String p = path == null ? "" : path.trim();
        if (p.length() == 0) return false;
        List<String> roots = localRoots(c);
        // Exact match after trimming, so "/mnt/usb/" and "/mnt/usb" count as different roots.
        if (roots.contains(p)) return false;
        roots.add(p);
        setLocalRoots(c, roots);
        return true;
    }

    public static boolean removeLocalRoot(Context c, String path) {
        List<String> roots = localRoots(c);
        // Removes the first exact match; unlike addLocalRoot the argument is not trimmed, and
        // nothing is written when it is absent.
        boolean rm = roots.remove(path);
        if (rm) setLocalRoots(c, roots);
        return rm;
    }

    // ---------------- 网络源 ----------------
    public static class Source {
        public String type;   // smb | webdav | ftp | upnp
        public String label;
        public String url;
        public String user;
        public String pass;
        public Source(String type, String label, String url, String user, String pass) {
            this.type = type; this.label = label; this.url = url;
            this.user = user == null ? "" : user; this.pass = pass == null ? "" : pass;
        }
        /**
         * URL-encoding turns tabs and newlines inside a field into escapes, so the tab and newline
         * separators stay unambiguous.
         */
        public String encode() {
            return enc(type) + "\t" + enc(label) + "\t" + enc(url) + "\t" + enc(user) + "\t" + enc(pass);
        }
        public static Source decode(String line) {
            // Limit -1 keeps trailing empty fields, so a source with empty user and pass still
            // splits into five parts; fewer than five parts yields null.
            String[] p = line.split("\t", -1);
            if (p.length < 5) return null;
            return new Source(dec(p[0]), dec(p[1]), dec(p[2]), dec(p[3]), dec(p[4]));
        }
        /** 展示用摘要 */
        public String summary() {
            // Any other type, including null, is summarised as a LAN DLNA server.
            if ("webdav".equals(type)) return label + " · WebDAV " + url;
            if ("ftp".equals(type)) return label + " · FTP " + url;
            if ("smb".equals(type)) return label + " · SMB " + url;
            return label + " · 局域网 DLNA 服务器";
        }
    }

    public static List<Source> sources(Context c) {
        String s = sp(c).getString(K_SOURCES, "");
        List<Source> out = new ArrayList<>();
        if (s.length() == 0) return out;
        for (String line : s.split("\n")) {
            if (line.trim().length() == 0) continue;
            // Lines that fail to decode are dropped, so list indexes follow only the valid
            // entries.
            Source src = Source.decode(line);
            if (src != null) out.add(src);
        }
        return out;
    }

    public static void setSources(Context c, List<Source> list) {
        StringBuilder sb = new StringBuilder();
        for (Source s : list) { if (sb.length() > 0) sb.append('\n'); sb.append(s.encode()); }
        sp(c).edit().putString(K_SOURCES, sb.toString()).commit();
    }

    public static void addSource(Context c, Source src) {
        List<Source> list = sources(c);
        list.add(src);
        setSources(c, list);
    }

    public static boolean removeSource(Context c, int index) {
        List<Source> list = sources(c);
        // The index refers to the order sources() returns; out-of-range values change nothing and
        // return false.
        if (index < 0 || index >= list.size()) return false;
        list.remove(index);
        setSources(c, list);
        return true;
    }

    // ---------------- 杂项 ----------------
    public static int webPort(Context c) { return sp(c).getInt(K_PORT, 8080); }
    public static void setWebPort(Context c, int port) {
        // Ports outside 1–65535 are ignored, keeping the previous value (8080 if never set).
        if (port > 0 && port < 65536) sp(c).edit().putInt(K_PORT, port).commit();
    }
    public static String dlnaName(Context c) { return sp(c).getString(K_NAME, "SolviRo"); }
    public static void setDlnaName(Context c, String name) {
        // Null or blank names are ignored; the stored name is trimmed.
        if (name != null && name.trim().length() > 0) sp(c).edit().putString(K_NAME, name.trim()).commit();
    }

    private static String enc(String s) {
        // Null becomes an empty string; UTF-8 is always supported, so the catch is not expected to
        // run.
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (UnsupportedEncodingException e) { return ""; }
    }
    private static String dec(String s) {
        // Malformed escapes make decode throw; the raw text is returned so a damaged field still
        // loads.
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Throwable t) { return s; }
    }
}
