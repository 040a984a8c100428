/*
 * Holds one playable track and normalizes its tags when it is built. A blank title is derived from
 * the path's file name, a blank or <unknown> artist becomes a fixed placeholder, and the remote
 * flag comes from the path's scheme. subtitle() and toString() give the two display lines.
 */
package com.solviro.player;

import java.net.URLDecoder;

/** A playable track: tags plus its local path or remote URL. */
public class Track {
    public final String title;
    public final String artist;
    public final String album;
    public final String path;      // local file path or remote URL (http(s)://, ftp://)
    public final long durationMs;
    /** True for a remote (http/https/ftp) track. */
    public final boolean remote;

    public Track(String title, String artist, String album, String path, long durationMs) {
        // Without a title tag the file name is used.
        this.title = (title == null || title.trim().length() == 0) ? fileStem(path) : title.trim();
        // A null or blank artist, or the literal <unknown>, is replaced by a fixed placeholder.
        this.artist = (artist == null || artist.trim().length() == 0 || "<unknown>".equals(artist))
                ? "未知艺术家" : artist.trim();
        this.album = (album == null) ? "" : album.trim();
        this.path = path;
        this.durationMs = durationMs;
        this.remote = path != null && (path.startsWith("http://") || path.startsWith("https://")
                || path.startsWith("ftp://"));
    }

    /** Builds a remote track with only a title and URL. */
    public static Track remote(String title, String url) {
        // Artist and album are null, so the artist becomes the placeholder, the album is empty and
        // the duration is 0.
        return new Track(title, null, null, url, 0L);
    }

    /** File stem — strips dir + ext; used as title when tags are missing. */
    private static String fileStem(String path) {
        // A null path gives a fixed placeholder title.
        if (path == null) return "未命名";
        // URLs: pull the last path segment, ignore query string.
        int q = path.indexOf('?');
        // With q > 0, a path that starts with ? keeps it.
        if (q > 0) path = path.substring(0, q);
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        int slash = path.lastIndexOf('/');
        if (slash >= 0) path = path.substring(slash + 1);
        // Decoding also turns + into a space; on a malformed escape the segment stays undecoded.
        try { path = URLDecoder.decode(path, "UTF-8"); } catch (Throwable ignored) {}
        int dot = path.lastIndexOf('.');
        // dot > 0 keeps a name such as .hidden whole.
        if (dot > 0) path = path.substring(0, dot);
        // A bare hex hash (or nothing) is replaced by a readable placeholder.
        if (path.matches("^[0-9a-fA-F]{16,}$") || path.length() == 0) {
            return "手机推送的歌曲";
        }
        return path;
    }

    /** Second line — "artist · album", or just the artist without an album. */
    public String subtitle() {
        // An album of <unknown> counts as absent, the same as an empty one.
        if (album.length() > 0 && !"<unknown>".equals(album)) {
            return artist + " · " + album;
        }
        return artist;
    }

    @Override public String toString() { return title; }
}
