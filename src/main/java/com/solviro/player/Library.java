/*
 * Builds the player's track list from three stages and can persist that list to a tab-separated
 * cache file. scan() runs the MediaStore audio index first, then a recursive walk of the
 * configured local roots, then each remote source (WebDAV, UPnP, FTP, SMB). Every stage appends to
 * one output list and is handed one shared seen set. For MediaStore and the walks, a file added by
 * an earlier stage blocks later copies, so MediaStore metadata wins over the walk's bare entries.
 * The set holds two keys per file, the canonical path and name@size, so the same file seen through
 * another mount alias or copied elsewhere is listed once.
 */
package com.solviro.player;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Library scanner. MediaStore is queried first, but it can miss files (e.g. ones the
 * indexer never saw), so the configured local dirs are also walked and any audio file
 * MediaStore didn't have is added. Remote sources follow. De-duped by
 * (canonical path) + (name+size).
 */
public class Library {

    /**
     * Lower-case extensions without the dot; isAudio lower-cases the file's extension before
     * comparing, so "Song.FLAC" matches "flac".
     */
    private static final String[] AUDIO_EXT = {
        "mp3", "flac", "ape", "wav", "m4a", "aac", "ogg", "wma", "mp2", "dts", "ac3"
    };

    /** Common external-storage mount points, probed as fallbacks when a MediaStore
     *  _DATA path doesn't map directly (bind-mounts / vold views). */
    private static final String[] SD_PREFIX = {
        "/storage/emulated/0/", "/storage/emulated/legacy/",
        "/mnt/sdcard/", "/storage/sdcard0/", "/sdcard/"
    };

    /**
     * prog may be null; scan() checks for null before every status call.
     */
    public interface Progress {
        /** Called from the scan thread with a human status line. */
        void status(String s);
    }

    /**
     * Returns a new title-sorted list; a failing remote source only reports a status line and
     * never aborts the scan, and unreadable or missing local roots are skipped silently.
     */
    public static List<Track> scan(Context ctx, Progress prog) {
        List<String> roots = Config.localRoots(ctx);
        List<Config.Source> sources = Config.sources(ctx);
        List<Track> out = new ArrayList<Track>();
        HashSet<String> seen = new HashSet<String>();

        if (prog != null) prog.status("扫描本地路径…");
        // Must run before the walk so files MediaStore knows keep their title, artist, album and
        // duration instead of the walk's metadata-free entries.
        scanMediaStore(ctx, roots, out, seen);
        android.util.Log.i("SolviRo", "mediastore gave " + out.size() + " tracks");

        // Walk the configured roots to catch files the MediaStore indexer missed.
        for (int ri = 0; ri < roots.size(); ri++) {
            File d = new File(roots.get(ri));
            if (d.isDirectory() && d.canRead()) {
                int before = out.size();
                walk(d, 0, out, seen);
                android.util.Log.i("SolviRo", "walk " + roots.get(ri) + " -> +" +
                        (out.size() - before) + " (total " + out.size() + ")");
            }
        }
        if (prog != null) prog.status("本地 " + out.size() + " 首");

        // Each source sits in its own try block so one failing server does not stop the sources
        // after it.
        for (int i = 0; i < sources.size(); i++) {
            Config.Source s = sources.get(i);
            if (prog != null) prog.status("扫描 " + s.label + " …");
            try {
                if ("webdav".equals(s.type))      WebDav.scan(s, out, seen, prog);
                else if ("upnp".equals(s.type))   UpnpClient.scan(s, out, seen, prog);
                else if ("ftp".equals(s.type))    Ftp.scan(s, out, seen, prog);
                else if ("smb".equals(s.type)) {
                    String err = SmbMount.mount(ctx, s);
                    if (err != null) {
                        if (prog != null) prog.status(s.label + " 挂载失败");
                        android.util.Log.w("SolviRo", "smb mount failed: " + err);
                    } else {
                        // The SMB share is walked like a local root; if the mount point is not a
                        // directory, nothing is added but success is still reported.
                        String mp = SmbMount.mountPointFor(s.url);
                        java.io.File root = new java.io.File(mp);
                        int before = out.size();
                        if (root.isDirectory()) walk(root, 0, out, seen);
                        android.util.Log.i("SolviRo", "smb " + mp + " -> +" + (out.size() - before));
                        if (prog != null) prog.status(s.label + " 挂载成功");
                    }
                }
            } catch (Throwable t) {
                android.util.Log.w("SolviRo", "source " + s.type + " failed", t);
                if (prog != null) prog.status(s.label + " 扫描失败：" + t.getClass().getSimpleName());
            }
        }

        // Sorting happens once, after all stages, so MediaStore's own title ordering is not relied
        // on.
        sortByTitle(out);
        return out;
    }

    public static List<Track> scan(Context ctx) { return scan(ctx, null); }

    /**
     * The MediaStore _DATA path for a file. On some devices MediaStore reports paths
     * that don't match what's actually readable (a different mount-point alias, or
     * /mnt/sdcard vs /storage/emulated). Return the first path that really exists,
     * probing the known mount prefixes; null if the file can't be found by any route.
     */
    private static File resolveFile(String dataPath) {
        if (dataPath == null) return null;
        File f = new File(dataPath);
        // A zero-length file is treated as not found, both here and for every prefix probed below.
        if (f.exists() && f.length() > 0) return f;
        // Strip the mount prefix and retry under each known external-storage root.
        String rel = null;
        // Only the first matching prefix is stripped, so the more specific "/storage/emulated/0/"
        // must stay ahead of shorter aliases such as "/sdcard/".
        for (int i = 0; i < SD_PREFIX.length; i++) {
            if (dataPath.startsWith(SD_PREFIX[i])) {
                rel = dataPath.substring(SD_PREFIX[i].length());
                break;
            }
        }
        // Paths outside every known prefix get no retry.
        if (rel == null) return null;
        // Example: "/mnt/sdcard/Music/a.mp3" gives rel "Music/a.mp3", which is tried first as
        // "/storage/emulated/0/Music/a.mp3" and then under each later prefix in order.
        for (int i = 0; i < SD_PREFIX.length; i++) {
            File c = new File(SD_PREFIX[i] + rel);
            if (c.exists() && c.length() > 0) return c;
        }
        return null;
    }

    private static void scanMediaStore(Context ctx, List<String> roots,
                                       List<Track> out, Set<String> seen) {
        Cursor cur = null;
        try {
            String[] proj = {
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION
            };
            // Only rows with a nonzero IS_MUSIC flag are returned, which excludes entries
            // MediaStore marks as non-music.
            cur = ctx.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    proj,
                    MediaStore.Audio.Media.IS_MUSIC + "!=0",
                    null,
                    MediaStore.Audio.Media.TITLE + " COLLATE NOCASE");
            if (cur == null) return;
            while (cur.moveToNext()) {
                // Column indexes follow the order of proj: 0 title, 1 artist, 2 album, 3 data, 4
                // duration.
                String data = cur.getString(3);
                // The root filter is applied against MediaStore's reported path. The
                // stored path is the one that actually exists, which may differ from
                // MediaStore's alias (a bind-mount, or /mnt/sdcard vs /storage/emulated/0).
                // If the reported path isn't under any configured root, skip it.
                if (data == null || !underAny(data, roots)) continue;
                // Map the MediaStore path to a file that really exists, probing the
                // known mount prefixes.
                File real = resolveFile(data);
                if (real == null) continue;          // not found anywhere — skip
                String path = real.getAbsolutePath();
                String key = canonical(path);        // dedup on the canonical path
                // Second dedup key, e.g. "a.mp3@4000000", catches the same file reached under a
                // path whose canonical form differs.
                String nameSize = real.getName() + "@" + real.length();
                if (seen.contains(key) || seen.contains(nameSize)) continue;
                seen.add(key);
                seen.add(nameSize);
                long dur = 0;
                // MediaStore's own DURATION column (cur col 4).
                try { dur = cur.getLong(4); } catch (Throwable ignored) {}
                out.add(new Track(cur.getString(0), cur.getString(1),
                                  cur.getString(2), path, dur));
            }
        } catch (Throwable ignored) {
            // MediaStore unavailable — the manual walk in scan() still runs.
        } finally {
            // Closing in finally releases the cursor even when a row throws mid-loop.
            if (cur != null) try { cur.close(); } catch (Throwable ig) {}
        }
    }

    /** True if `path` starts with any configured non-empty root. */
    private static boolean underAny(String path, List<String> roots) {
        for (int i = 0; i < roots.size(); i++) {
            String r = roots.get(i);
            // Plain string prefix match with no canonicalisation, so a root must be spelled with
            // the same alias MediaStore reports.
            if (r != null && r.length() > 0 && path.startsWith(r)) return true;
        }
        return false;
    }

    private static void walk(File dir, int depth, List<Track> out, Set<String> seen) {
        // Roots are depth 0, so at most nine directory levels are read; the walk also stops once
        // more than 30000 tracks have been collected in total, including MediaStore's.
        if (depth > 8 || out.size() > 30000) return;
        File[] kids;
        try { kids = dir.listFiles(); } catch (Throwable t) { return; }
        if (kids == null) return;
        for (int i = 0; i < kids.length; i++) {
            File f = kids[i];
            String name = f.getName();
            // Hidden files and directories, which start with a dot, are skipped entirely.
            if (name.startsWith(".")) continue;
            if (f.isDirectory()) {
                // Skip common non-music system dirs.
                if ("Android".equals(name) || "DCIM".equals(name) || "LOST.DIR".equals(name))
                    continue;
                walk(f, depth + 1, out, seen);
            } else if (isAudio(name)) {
                // Walked tracks store the canonical path and carry null title, artist and album
                // with zero duration.
                String key = canonical(f);
                String nameSize = name + "@" + f.length();
                if (seen.contains(key) || seen.contains(nameSize)) continue;
                seen.add(key);
                seen.add(nameSize);
                out.add(new Track(null, null, null, key, 0L));
            }
        }
    }

    private static String canonical(File f) {
        // If the canonical path can't be resolved, the absolute path is used, so dedup still gets
        // a key.
        try { return f.getCanonicalPath(); } catch (Throwable t) { return f.getAbsolutePath(); }
    }

    private static String canonical(String path) {
        return canonical(new File(path));
    }

    public static boolean isAudio(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) return false;
        String ext = name.substring(dot + 1).toLowerCase();
        for (int i = 0; i < AUDIO_EXT.length; i++) if (AUDIO_EXT[i].equals(ext)) return true;
        return false;
    }

    // ===== manual cache: library.cache =========================================
    private static File cacheFile(Context ctx) {
        return new File(ctx.getCacheDir(), "library.cache");
    }
    /**
     * Backslash is doubled first so that the escapes added afterwards are not escaped again; tabs
     * and newlines are escaped so a record stays on one line with exactly tab-separated fields,
     * and carriage returns are dropped; null becomes an empty string.
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n")
                .replace("\r", "");
    }
    /**
     * Reverses esc: "\t" and "\n" become the control characters, any other escaped character is
     * kept literally, and a lone trailing backslash is kept as-is.
     */
    private static String unesc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                if (n == 't') b.append('\t');
                else if (n == 'n') b.append('\n');
                else b.append(n);
            } else b.append(c);
        }
        return b.toString();
    }

    public static void saveCache(Context ctx, List<Track> tracks) {
        BufferedWriter w = null;
        File tmp = new File(cacheFile(ctx).getPath() + ".tmp");
        try {
            // Replaces any previous cache once the copy beside it is complete; write errors are
            // swallowed and leave the previous cache whole.
            w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8"));
            for (Track t : tracks) {
                w.write(esc(t.title) + "\t" + esc(t.artist) + "\t" + esc(t.album) + "\t"
                        + esc(t.path) + "\t" + t.durationMs + "\n");
            }
            w.close();
            tmp.renameTo(cacheFile(ctx));
        } catch (Throwable ignored) {
        } finally {
            if (w != null) try { w.close(); } catch (Throwable ig) {}
        }
    }

    public static int loadCache(Context ctx, List<Track> out) {
        File cf = cacheFile(ctx);
        // Returns 0 without touching out when there is no cache or it is empty.
        if (!cf.exists() || cf.length() == 0) return 0;
        int added = 0;
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(new FileInputStream(cf), "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                // A limit of -1 keeps trailing empty fields, so a track with empty album and path
                // still yields all five columns.
                String[] f = line.split("\t", -1);
                if (f.length < 4) continue;
                long dur = 0;
                // A missing or unparsable duration field loads as 0.
                if (f.length >= 5) { try { dur = Long.parseLong(f[4]); } catch (Throwable ignored) {} }
                out.add(new Track(unesc(f[0]), unesc(f[1]), unesc(f[2]), unesc(f[3]), dur));
                added++;
                // Loading stops after 20000 records; the return value is the count appended, and
                // out is added to, not cleared.
                if (added >= 20000) break;
            }
        } catch (Throwable ignored) {
        } finally {
            if (r != null) try { r.close(); } catch (Throwable ig) {}
        }
        return added;
    }

    /**
     * Case-insensitive insertion sort by title.
     */
    private static void sortByTitle(List<Track> out) {
        int n = out.size();
        for (int i = 1; i < n; i++) {
            Track cur = out.get(i);
            String key = cur.title.toLowerCase();
            int j = i - 1;
            // The strict greater-than check leaves equal titles in their original relative order.
            while (j >= 0 && out.get(j).title.toLowerCase().compareTo(key) > 0) {
                out.set(j + 1, out.get(j));
                j--;
            }
            out.set(j + 1, cur);
        }
    }
}
