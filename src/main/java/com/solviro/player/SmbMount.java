/*
 * Turns a configured SMB share URL into one fixed directory under /mnt/smb and mounts the share
 * there with the kernel cifs filesystem, running each privileged step through su. mountPointFor()
 * gives each source a predictable directory, and isMounted() checks that directory against
 * /proc/mounts. mount() tries a series of option sets until that check passes. ensureUsable() and
 * keepAlive() use these to remount on demand from the sources that Config returns, and unmount()
 * reverses a mount. Every call blocks on shell processes.
 */
package com.solviro.player;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Mounts SMB/CIFS shares through the kernel CIFS client (via root) at
 *
 *     /mnt/smb/<safe-name>
 *
 * so the rest of the app can read them as plain files. Requires root.
 */
public class SmbMount {
    private static final String TAG = "SolviRo";
    /** Root dir that holds every mounted share. */
    private static final String BASE = "/mnt/smb";

    /** The smb mount root — `/mnt/smb`. */
    public static String mountRoot() { return BASE; }

    // ---- stable mount point per source -----------------------------------

    /** "/mnt/smb/<safe host-path>" derived from the share url. */
    public static String mountPointFor(String url) {
        // Backslashes become slashes, each leading // pair is stripped, and then every character
        // other than letters, digits, dot, underscore and hyphen turns into an underscore; e.g.
        // //nas/Music, or its backslash form, gives /mnt/smb/nas_Music.
        String s = (url == null ? "" : url.trim());
        s = s.replace('\\', '/');
        // strip leading slashes so "//host/Music" -> "host/Music" -> safe slug
        while (s.startsWith("//")) s = s.substring(2);
        String safe = s.replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty URL maps to share, and slugs are cut to 40 characters, so URLs whose first 40
        // slug characters match share one mount point. The slug never holds a quote or space,
        // which is why mount() puts it in single quotes without escaping it.
        if (safe.length() == 0) safe = "share";
        if (safe.length() > 40) safe = safe.substring(0, 40);
        return BASE + "/" + safe;
    }

    // ---- mounted check -----------------------------------------------------

    /** True if `mountPoint` is in /proc/mounts. */
    public static boolean isMounted(String mountPoint) {
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/mounts")));
            String line;
            while ((line = r.readLine()) != null) {
                // Fields are space-separated, and field 1 is the mount point, compared as an exact
                // string; mountPoint must use the same form, with no trailing slash.
                String[] f = line.split(" ");
                // "device mountpoint fstype opts ..."
                if (f.length > 1 && mountPoint.equals(f[1])) return true;
            }
        } catch (Throwable ignore) {
        } finally { Net.close(r); }
        // Any read failure also counts as not mounted.
        return false;
    }

    // ---- mount -------------------------------------------------------------

    /**
     * Mounts the share for `src` at its stable mount point (already mounted =>
     * no-op success). Blocking; run off the UI thread. Returns null on success
     * or an error text.
     */
    public static String mount(Context ctx, Config.Source src) {
        String mp = mountPointFor(src.url);
        // Success is judged only by /proc/mounts, so an existing mount returns null at once
        // without running su.
        if (isMounted(mp)) return null;          // already mounted, treat as OK
        // Normalizes the URL to the //host/share form: /host/share gains one slash and host/share
        // gains two.
        String path = src.url.trim().replace('\\', '/');  // "//host/share"
        if (!path.startsWith("//")) {
            if (path.startsWith("/")) path = "/" + path;
            else path = "//" + path;
        }
        // The app's uid is passed as both uid and gid, so files on the share appear owned by the
        // app; file_mode and dir_mode then give it write access.
        int uid = android.os.Process.myUid();   // the app's uid
        String user = (src.user != null && src.user.trim().length() > 0)
                ? src.user.trim() : "guest";
        String pass = (src.pass != null ? src.pass : "");
        String opts = "username=" + user + ",password=" + pass;
        String common = ",iocharset=utf8,uid=" + uid + ",gid=" + uid
                + ",file_mode=0664,dir_mode=0775";
        String plain = opts + common;
        String ntlmssp = opts + ",sec=ntlmssp" + common;
        String ntlm = opts + ",sec=ntlm" + common;
        String bare = opts;                      // bare credentials
        String guest = "username=guest,password="; // last resort guest
        // busybox mount first, system mount as fallback; one shell command per try.
        String[] attempts = { ntlmssp, plain, ntlm, bare, guest };
        // Each single quote becomes '\'' (close the quote, add an escaped quote, reopen), so the
        // path and options each stay one shell word inside single quotes.
        String quotedPath = path.replace("'", "'\\''");
        String r = "";
        for (int i = 0; i < attempts.length; i++) {
            String quotedOpts = attempts[i].replace("'", "'\\''");
            // One su call creates the directory, sets permissions and runs busybox mount; the
            // system mount binary runs only if busybox fails.
            r = su("mkdir -p '" + mp + "' && chmod 755 '" + BASE + "' '" + mp + "'"
                    + " && (/system/xbin/busybox mount -t cifs -o '" + quotedOpts + "' '" + quotedPath + "' '" + mp + "'"
                    + " || /system/bin/mount -t cifs -o '" + quotedOpts + "' '" + quotedPath + "' '" + mp + "')");
            // Success is judged by /proc/mounts, not by the command's output or exit status.
            if (isMounted(mp)) {
                Log.i(TAG, "smb mounted " + path + " -> " + mp + " opts="
                        + attempts[i].replace(",password=" + pass, ",password=***"));
                return null;
            }
            Log.w(TAG, "smb try#" + (i + 1) + " failed: " + r);
            // Output naming a refused connection, no route, an unreachable host or a timeout ends
            // the loop, since the remaining option sets would meet the same network failure.
            if (r.contains("Connection refused") || r.contains("No route")
                    || r.contains("unreachable") || r.contains("timed out")) {
                // host unreachable — other options won't help
                break;
            }
        }
        // Returns the last attempt's output if there was any; an empty output gives a fixed
        // explanatory message instead.
        if (r.length() > 0) return r;
        return "挂载失败（内核 cifs 只支持 SMB1，请确认 NAS 已开启 SMB1 且账号有权限）";
    }

    /** Unmounts the share (lazy). Best-effort. */
    public static void unmount(String mountPoint) {
        if (mountPoint == null) return;
        // umount -l detaches the mount even while files are open, and rmdir removes the directory
        // only if it is empty; errors from both are discarded.
        su("umount -l '" + mountPoint + "' 2>/dev/null; rmdir '" + mountPoint + "' 2>/dev/null");
    }

    // ---- on-demand accessor ---------------------------------------------

    /**
     * Makes sure a path under /mnt/smb is reachable, remounting its share from
     * the configured sources if it isn't mounted. Paths outside /mnt/smb are
     * always considered usable.
     * Returns true if the path is ready for File IO.
     */
    public static boolean ensureUsable(Context ctx, String path) {
        // Only paths starting with /mnt/smb/ are handled; any other path returns true without
        // checks.
        if (path == null || !path.startsWith(BASE + "/")) return true;     // not an smb path
        if (new File(path).exists()) return true;
        // mount point = "/mnt/smb/<slug>" part of the path
        int slash = path.indexOf('/', BASE.length() + 1);
        String mp = slash > 0 ? path.substring(0, slash) : path;
        // If the share is mounted but the file is missing, no remount is tried.
        if (isMounted(mp)) return new File(path).exists();
        for (Config.Source s : Config.sources(ctx)) {
            // Only the first smb source whose derived mount point matches is mounted, and the loop
            // stops after it whether or not the mount works.
            if ("smb".equals(s.type) && mountPointFor(s.url).equals(mp)) {
                String err = mount(ctx, s);
                Log.i(TAG, "ensureUsable remount " + mp + " err=" + err);
                if (err == null && new File(path).exists()) return true;
                break;
            }
        }
        return false;
    }

    /** Remounts every configured smb source that is no longer mounted. */
    public static void keepAlive(Context ctx) {
        try {
            // Sources are mounted one after another, so an unreachable host delays the rest. An
            // exception ends the whole pass and is only logged.
            for (Config.Source s : Config.sources(ctx)) {
                if (!"smb".equals(s.type)) continue;
                String mp = mountPointFor(s.url);
                if (!isMounted(mp)) {
                    Log.w(TAG, "smb keepalive remount " + mp);
                    mount(ctx, s);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "smb keepalive failed: " + t);
        }
    }

    // ---- su helper ---------------------------------------------------------

    /** Runs command as su, returns combined stdout+stderr (or the exception text). */
    public static String su(String command) {
        StringBuilder out = new StringBuilder();
        BufferedReader r = null;
        Process p = null;
        try {
            // The command reaches su as a single -c argument that the shell parses, so callers
            // quote their own values.
            p = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = r.readLine()) != null) out.append(line).append('\n');
            Net.close(r);
            r = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            while ((line = r.readLine()) != null) out.append(line).append('\n');
            p.waitFor();
        } catch (Throwable t) {
            // Exceptions come back as text, so callers see them as they see command output;
            // mount() logs or returns it.
            out.append(t.toString());
        } finally {
            Net.close(r);
            if (p != null) try { p.destroy(); } catch (Throwable ig) {}
        }
        // Trimmed, so a silent command yields an empty string, which mount() tests.
        return out.toString().trim();
    }

    /** True if su is available (mounting cifs needs it). */
    public static boolean isRootAvailable() {
        // Root counts as available only if the output of id contains uid=0.
        String r = su("id");
        return r.contains("uid=0");
    }

    /** Creates /mnt/smb if it isn't a directory yet and returns it. */
    public static File ensureBase() {
        File d = new File(BASE);
        // mkdirs runs as the app, without su, and its result is ignored, so the returned File may
        // not exist.
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }
}
