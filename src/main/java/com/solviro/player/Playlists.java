/*
 * Keeps the favorites set and the ordered playlists in memory and mirrors both to one text file in
 * the app's files directory. The constructor calls load() once, which rebuilds both collections
 * from that file. Every changing method edits memory first and then calls save(), which rewrites
 * the whole file from the current state. save() writes each list line before its item lines, so
 * load() can attach every item to a playlist it has already read. All public methods lock on the
 * instance, so loads, edits and saves never interleave.
 */
package com.solviro.player;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Local favorites + playlists, persisted to one file (playlists.txt in the
 * app's files dir) with a tiny line-oriented format:
 *
 *    fav  <tab> escaped(path)
 *    list <tab> id <tab> escaped(name)
 *    item <tab> id  <tab> escaped(path)
 *
 * Tabs / newlines / backslashes inside a path or name are escaped as \t \n \\
 * so one logical entry is always exactly one line.
 *
 * Favorites are kept as a *set* (adding never duplicates the same path); a
 * playlist is an *ordered* list that ignores adding a path it already holds.
 *
 * The thing stored is always the full track `path` (a local file path OR a
 * remote URL), so tracks from the same source but with different paths are
 * stored and managed independently.
 *
 * All methods are synchronized on `this`; load()/save() rewrite the whole
 * file in one go.
 */
public class Playlists {
    private static final String TAG = "SolviRo";
    private final Context ctx;
    /**
     * Insertion-ordered set: favPaths() and save() both return favorites in the order they were
     * first added, and adding an existing path changes nothing.
     */
    private final Set<String> favs = new LinkedHashSet<String>();
    /**
     * The order here is the order of list lines in the file and of all(); find() scans it linearly
     * by id.
     */
    private final List<PL> lists = new ArrayList<PL>();

    public Playlists(Context ctx) {
        // Kept because file() needs a Context on every load and save; the application context is
        // stored rather than the passed one.
        this.ctx = ctx.getApplicationContext();
        load();
    }

    /**
     * One playlist: id is the key repeated on item lines, name is the display text, and paths is
     * the ordered track list. Fields are public and mutable, and all() hands out these same
     * objects, so direct edits reach the file only when some method next calls save().
     */
    public static class PL {
        public String id;
        public String name;
        public final List<String> paths = new ArrayList<String>();
        public int size() { return paths.size(); }
    }

    // ---- persistence ------------------------------------------------------

    private File file() { return new File(ctx.getFilesDir(), "playlists.txt"); }

    /**
     * Null becomes empty. Backslashes are doubled first, so the backslashes added for tab and
     * newline are not doubled again; e.g. x\y followed by a tab and z is written as x\\y\tz.
     * Carriage returns are dropped rather than escaped, so they do not survive a save and load.
     */
    private static String esc(String s) {
        if (s == null) return "";
        s = s.replace("\\", "\\\\");
        s = s.replace("\t", "\\t");
        s = s.replace("\n", "\\n");
        s = s.replace("\r", "");
        return s;
    }

    /**
     * Reverses esc(): a backslash before t or n yields a tab or newline, and before any other
     * character yields that character, so a doubled backslash yields one. A backslash at the very
     * end is kept as is.
     */
    private static String unesc(String s) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(i + 1);
                if (n == 't') { sb.append('\t'); i += 2; continue; }
                if (n == 'n') { sb.append('\n'); i += 2; continue; }
                sb.append(n); i += 2; continue;
            }
            sb.append(c); i++;
        }
        return sb.toString();
    }

    private synchronized void load() {
        favs.clear();
        lists.clear();
        File f = file();
        if (!f.exists()) return;
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                // A limit of -1 keeps trailing empty fields, so "fav" plus a tab with nothing
                // after it still gives two fields and loads an empty path. Lines with an unknown
                // tag or too few fields are skipped.
                String[] t = line.split("\t", -1);
                if (t.length >= 2 && "fav".equals(t[0])) {
                    favs.add(unesc(t[1]));
                } else if (t.length >= 3 && "list".equals(t[0])) {
                    PL pl = new PL();
                    pl.id = t[1];
                    pl.name = unesc(t[2]);
                    lists.add(pl);
                } else if (t.length >= 3 && "item".equals(t[0])) {
                    // The playlist must come from an earlier list line; items whose id matches no
                    // playlist loaded so far are dropped.
                    PL pl = find(t[1]);
                    if (pl != null) pl.paths.add(unesc(t[2]));
                }
            }
        } catch (Throwable t) {
            // On a read error the lines parsed so far stay in memory, and the next save() writes
            // only those.
            Log.w(TAG, "playlists load failed: " + t);
        } finally {
            Net.close(r);
        }
        Log.i(TAG, "playlists loaded: fav=" + favs.size() + " lists=" + lists.size());
    }

    /**
     * Rewrites the whole file: a copy is written beside it and moved over it once complete, so a
     * failed write leaves the last saved file whole.
     */
    private synchronized void save() {
        BufferedWriter w = null;
        File tmp = new File(file().getPath() + ".tmp");
        try {
            w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8"));
            for (String p : favs) w.write("fav\t" + esc(p) + "\n");
            for (PL pl : lists) {
                // Ids are written without escaping, so they must hold no tab or newline; create()
                // only makes ids of an l followed by hex digits.
                w.write("list\t" + pl.id + "\t" + esc(pl.name) + "\n");
                for (String p : pl.paths) w.write("item\t" + pl.id + "\t" + esc(p) + "\n");
            }
            w.close();
            if (!tmp.renameTo(file())) throw new java.io.IOException("rename failed");
        } catch (Throwable t) {
            Log.w(TAG, "playlists save failed: " + t);
        } finally {
            Net.close(w);
        }
    }

    // ---- favorites --------------------------------------------------------

    public synchronized boolean isFav(String path) { return path != null && favs.contains(path); }

    /** @return true if the path is NOW favorited, false if it was just removed. */
    public synchronized boolean toggleFav(String path) {
        // A null or empty path is refused without touching the file; otherwise membership is
        // flipped and the file is rewritten.
        if (path == null || path.length() == 0) return false;
        boolean nowFav;
        if (favs.contains(path)) { favs.remove(path); nowFav = false; }
        else { favs.add(path); nowFav = true; }
        save();
        return nowFav;
    }

    /**
     * Returns a copy, so callers can iterate it while other threads toggle favorites.
     */
    public synchronized List<String> favPaths() { return new ArrayList<String>(favs); }

    public synchronized int favCount() { return favs.size(); }

    /** Drops a path from favorites AND every playlist. */
    public synchronized void forgetPath(String path) {
        if (path == null) return;
        boolean changed = favs.remove(path);
        // |= is used instead of || so every playlist is visited even after an earlier hit. add()
        // keeps a path at most once per playlist, so one remove per list is enough. The file is
        // rewritten only when something was removed.
        for (PL pl : lists) changed |= pl.paths.remove(path);
        if (changed) save();
    }

    // ---- playlists --------------------------------------------------------

    public synchronized List<PL> all() { return new ArrayList<PL>(lists); }

    /**
     * Returns the first playlist whose id matches, or null for a null or unknown id. load() also
     * calls it while the list is still being built.
     */
    public synchronized PL find(String id) {
        if (id == null) return null;
        for (PL pl : lists) if (id.equals(pl.id)) return pl;
        return null;
    }

    /** Creates a new, empty playlist and returns it (never null). */
    public synchronized PL create(String name) {
        PL pl = new PL();
        // The id is an l followed by the current time in lowercase hex; e.g. 1700000000000 ms
        // gives l18bcfe56800.
        pl.id = "l" + Long.toHexString(System.currentTimeMillis());
        // A null or whitespace-only name falls back to a fixed default name; any other name is
        // stored trimmed.
        pl.name = (name == null || name.trim().length() == 0) ? "我的列表" : name.trim();
        lists.add(pl);
        save();
        return pl;
    }

    public synchronized boolean rename(String id, String newName) {
        PL pl = find(id);
        // A blank new name is rejected here, where create() would fall back to the default name.
        if (pl == null || newName == null || newName.trim().length() == 0) return false;
        pl.name = newName.trim();
        save();
        return true;
    }

    public synchronized boolean delete(String id) {
        PL pl = find(id);
        if (pl == null) return false;
        lists.remove(pl);
        save();
        return true;
    }

    /**
     * Appends `path` to playlist `id` (ignoring duplicates within that
     * playlist only — the same track may be in several playlists).
     * @return true if actually added, false if it was already in this playlist
     *         (or the id didn't resolve / path was blank).
     */
    public synchronized boolean add(String listId, String path) {
        PL pl = find(listId);
        if (pl == null || path == null || path.length() == 0) return false;
        // The duplicate check covers this playlist only; the same path may already sit in other
        // playlists or in favorites.
        if (pl.paths.contains(path)) return false;
        pl.paths.add(path);
        save();
        return true;
    }

    /** Removes the entry at `index` (position in the playlist, not id-based). */
    public synchronized boolean removeAt(String listId, int index) {
        PL pl = find(listId);
        // The index is a position in paths and must lie in 0..size-1. remove(int) shifts later
        // entries down by one, so positions held for entries after it go stale.
        if (pl == null || index < 0 || index >= pl.paths.size()) return false;
        pl.paths.remove(index);
        save();
        return true;
    }
}
