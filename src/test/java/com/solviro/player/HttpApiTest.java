/*
 * Drives CoreService end to end the way the browser console does. Each test starts the service
 * through AppHost, sometimes over a fresh temporary folder of dummy audio files, sends raw HTTP
 * requests, and checks status lines, JSON fields and player state. Player commands go through
 * cmd(), which idles the main looper so that posted work runs. Playback starts are awaited with
 * until(). State that must outlive a service, such as the last track and position, the library
 * cache, favourites and playlists, is checked by stopping and restarting within one test or by
 * reading it back directly.
 */
package com.solviro.player;

import static com.solviro.player.AppHost.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The browser's jobs: console page, JSON API, player commands, push queue, settings, media, favourites, playlists. */
@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {
    /**
     * Each test gets its own folders, deleted afterwards, so roots and files never carry over
     * between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ServiceController<CoreService> svc;

    /**
     * stop() waits for any running scan before destroying; svc is null when a test failed before
     * starting one.
     */
    @After public void tearDown() { if (svc != null) stop(svc); }

    /**
     * Files get sizes 1000, 1010, 1020 in the order named; returns the folder path for building
     * expected paths.
     */
    private String startWith(String... names) throws Exception {
        String dir = music(tmp.newFolder("music"), names).getPath();
        svc = start(dir);
        return dir;
    }

    /**
     * Form and query values are percent-encoded as UTF-8, e.g. /no/such becomes %2Fno%2Fsuch.
     */
    private static String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }

    @Test public void consolePageIsServed() throws Exception {
        svc = start();
        String r = http("GET", "/", null, null);
        assertTrue(r.startsWith("HTTP/1.1 200"));
        assertTrue(r.contains("text/html"));
        assertTrue(body(r).contains("/api/state"));
    }

    @Test public void stateHealthAndTracks() throws Exception {
        // notes.txt is left out of the library, and a comes back first although b.mp3 was created
        // first; i is the zero-based library index.
        String dir = startWith("b.mp3", "a.flac", "notes.txt");
        JSONArray ts = array("/api/tracks");
        assertEquals(2, ts.length());
        assertEquals("a", ts.getJSONObject(0).getString("title"));
        assertEquals(new File(dir, "a.flac").getCanonicalPath(), ts.getJSONObject(0).getString("path"));
        assertFalse(ts.getJSONObject(0).getBoolean("remote"));
        assertEquals(1, ts.getJSONObject(1).getInt("i"));

        JSONObject h = json("/api/health");
        assertTrue(h.getBoolean("alive") && h.getBoolean("httpOk"));
        assertEquals(CoreService.port(), h.getInt("port"));
        assertEquals(2, h.getInt("tracks"));
        // A single start of the service is reported as one restart.
        assertEquals(1, h.getInt("restarts"));

        JSONObject s = state();
        assertEquals(2, s.getInt("count"));
        // Nothing has played yet, so the current index is -1.
        assertEquals(-1, s.getInt("index"));
        assertFalse(s.getBoolean("playing"));
    }

    @Test public void playerCommands() throws Exception {
        startWith("a.mp3", "b.mp3", "c.mp3");
        // playat takes a zero-based index, so v=1 is b.mp3.
        cmd("playat&v=1");
        until(() -> CoreService.player.isPlaying());
        assertEquals("b", state().getString("title"));
        // The API reports status as the Chinese words: 播放 playing, 暂停 paused, 停止 stopped.
        assertEquals("播放", state().getString("status"));

        cmd("pause");
        assertFalse(state().getBoolean("playing"));
        assertEquals("暂停", state().getString("status"));
        cmd("play");
        assertTrue(state().getBoolean("playing"));
        cmd("toggle");
        assertFalse(state().getBoolean("playing"));
        cmd("toggle");
        assertTrue(state().getBoolean("playing"));

        // seek takes milliseconds: 20000 is 20 s into the 60 s track.
        cmd("seek&v=20000");
        assertEquals(20, state().getInt("pos") / 1000);
        // seekpct is in thousandths of the length: 500 / 1000 × 60000 ms = 30000 ms, so 30 s.
        cmd("seekpct&v=500");
        assertEquals(30, state().getInt("pos") / 1000);
        cmd("vol&v=40");
        assertEquals(40, state().getInt("vol"));

        cmd("next");
        until(() -> CoreService.player.isPlaying());
        assertEquals("c", state().getString("title"));
        cmd("next"); // a manual next wraps around
        until(() -> CoreService.player.isPlaying());
        assertEquals("a", state().getString("title"));
        cmd("prev"); // from the first track back to the last
        until(() -> CoreService.player.isPlaying());
        assertEquals("c", state().getString("title"));

        cmd("stop");
        assertFalse(state().getBoolean("playing"));
        assertEquals("停止", state().getString("status"));
        // stop keeps the current index on c (2) instead of clearing it.
        assertEquals(2, state().getInt("index"));
    }

    @Test public void pushQueue() throws Exception {
        svc = start();
        // Pushes without now=1 only enqueue, so three pushes leave queue at 3.
        cmd("push&url=" + enc("http://127.0.0.1:9/x.mp3") + "&title=X");
        cmd("push&url=" + enc("http://127.0.0.1:9/y.mp3") + "&title=Y");
        cmd("push&url=" + enc("http://127.0.0.1:9/z.mp3") + "&title=Z");
        assertEquals(3, state().getInt("queue"));
        // delq removes by zero-based queue position: v=0 drops X, leaving Y then Z.
        cmd("delq&v=0");
        JSONArray q = array("/api/queue");
        assertEquals(2, q.length());
        assertEquals("Y", q.getJSONObject(0).getString("title"));
        assertEquals("http://127.0.0.1:9/y.mp3", q.getJSONObject(0).getString("url"));

        // playq plays the entry at that position (Z) and takes it off the queue, leaving only Y.
        cmd("playq&v=1");
        until(() -> CoreService.player.isPlaying());
        assertEquals("Z", state().getString("title"));
        assertEquals(1, array("/api/queue").length());
        cmd("clearq");
        assertEquals(0, state().getInt("queue"));

        // now=1 plays the pushed URL at once instead of enqueuing it, and such a track reports
        // source dlna.
        cmd("push&now=1&url=" + enc("http://127.0.0.1:9/w.mp3") + "&title=W");
        until(() -> CoreService.player.isPlaying());
        assertEquals("W", state().getString("title"));
        assertEquals("dlna", state().getString("source"));
        assertEquals(0, state().getInt("queue"));
    }

    @Test public void settings() throws Exception {
        svc = start();
        String dir = tmp.newFolder("more").getPath();
        // Adds three roots: the real folder, a relative path and an absolute path that does not
        // exist.
        post("/api/config", "action=addroot&value=" + enc(dir));
        post("/api/config", "action=addroot&value=relative");
        JSONObject c = new JSONObject(post("/api/config", "action=addroot&value=%2Fno%2Fsuch"));
        JSONArray roots = c.getJSONArray("roots");
        assertEquals(3, roots.length());
        assertTrue(roots.getJSONObject(0).getBoolean("exists"));
        // A relative path is kept but marked invalid; a missing absolute path is valid but not
        // existing.
        assertFalse(roots.getJSONObject(1).getBoolean("valid"));
        assertTrue(roots.getJSONObject(2).getBoolean("valid"));
        assertFalse(roots.getJSONObject(2).getBoolean("exists"));

        // cleanroots leaves only the valid, existing root, which is why deleting dir next empties
        // the list.
        c = new JSONObject(post("/api/config", "action=cleanroots"));
        assertEquals(1, c.getJSONArray("roots").length());
        c = new JSONObject(post("/api/config", "action=delroot&value=" + enc(dir)));
        assertEquals(0, c.getJSONArray("roots").length());

        c = new JSONObject(post("/api/config", "action=addsrc&type=webdav&label=Nas&url=" + enc("http://nas/dav") + "&user=u&pass=p"));
        JSONObject src = c.getJSONArray("sources").getJSONObject(0);
        assertEquals("webdav", src.getString("type"));
        // The summary is the label, a middle dot, the type name and the URL.
        assertEquals("Nas · WebDAV http://nas/dav", src.getString("summary"));
        // The password is read back from Config to show it was stored.
        assertEquals("p", Config.sources(ctx()).get(0).pass);
        c = new JSONObject(post("/api/config", "action=delsrc&value=0"));
        assertEquals(0, c.getJSONArray("sources").length());
        assertEquals(CoreService.port(), c.getInt("port"));
    }

    @Test public void language() throws Exception {
        svc = start();
        post("/api/config", "action=setlang&value=en");
        JSONObject h = json("/api/health");
        assertEquals("en", h.getString("lang"));
        assertEquals("en", h.getString("langOverride"));
        // These direct Lang calls follow the setting just posted until it is changed below.
        assertEquals("Playing", Lang.status("播放"));
        assertEquals("Library 3 tracks", Lang.status("曲库 3 首"));
        assertEquals("Unknown artist", Lang.sub(Track.remote("t", "http://h/t.mp3").subtitle()));

        post("/api/config", "action=setlang&value=zh");
        assertEquals("zh", json("/api/health").getString("lang"));
        assertEquals("播放", Lang.status("播放"));

        // auto drops the forced language: the effective lang then equals the reported system
        // language.
        post("/api/config", "action=setlang&value=auto");
        h = json("/api/health");
        assertEquals("auto", h.getString("langOverride"));
        assertEquals(h.getString("sysLang"), h.getString("lang"));
    }

    @Test public void mediaBytesAndErrors() throws Exception {
        String dir = startWith("a.mp3");
        String r = http("GET", "/media?i=0", null, null);
        assertTrue(r.startsWith("HTTP/1.1 200"));
        assertTrue(r.contains("audio/mpeg"));
        // The dummy file holds zero bytes, each decoding to one char, so the body length equals
        // the file size, 1000.
        assertEquals(Files.size(new File(dir, "a.mp3").toPath()), body(r).length());
        // An index past the end and a non-numeric index both give 404.
        assertTrue(http("GET", "/media?i=5", null, null).startsWith("HTTP/1.1 404"));
        assertTrue(http("GET", "/media?i=x", null, null).startsWith("HTTP/1.1 404"));
        stop(svc);

        // a remote track from the cached library (the scan finds nothing and keeps it)
        Library.saveCache(ctx(), Collections.singletonList(Track.remote("R", "http://nas/r.mp3")));
        svc = start();
        assertEquals("R", array("/api/tracks").getJSONObject(0).getString("title"));
        // The cached remote track has no local file, and /media answers 501 for it rather than
        // 404.
        assertTrue(http("GET", "/media?i=0", null, null).startsWith("HTTP/1.1 501"));
    }

    @Test public void favourites() throws Exception {
        startWith("a.mp3", "b.mp3");
        String a = array("/api/tracks").getJSONObject(0).getString("path");
        // Favourites toggle by path or by library index (track=1 is b); each answer holds the
        // count and the paths.
        JSONObject f = new JSONObject(post("/api/fav", "action=toggle&path=" + enc(a)));
        assertEquals(1, f.getInt("count"));
        assertEquals(a, f.getJSONArray("paths").getString(0));
        f = new JSONObject(post("/api/fav", "action=toggle&track=1"));
        assertEquals(2, f.getInt("count"));
        assertTrue(array("/api/tracks").getJSONObject(1).getBoolean("fav"));
        // Toggling a again removes it, leaving only b.
        f = new JSONObject(post("/api/fav", "action=toggle&path=" + enc(a)));
        assertEquals(1, f.getInt("count"));
        assertEquals(1, json("/api/fav").getInt("count"));
        // A new Playlists instance reads the saved favourites, so the removal was stored.
        assertFalse(new Playlists(ctx()).isFav(a));
    }

    @Test public void playlists() throws Exception {
        startWith("a.mp3", "b.mp3", "c.mp3");
        JSONArray ts = array("/api/tracks");
        String a = ts.getJSONObject(0).getString("path"), c = ts.getJSONObject(2).getString("path");
        // create answers with the playlist list; with only one playlist, entry 0 is the new one,
        // and its id drives every later action.
        String id = new JSONArray(post("/api/playlists", "action=create&name=Mix")).getJSONObject(0).getString("id");
        post("/api/playlists", "action=rename&id=" + id + "&name=Road");
        post("/api/playlists", "action=add&id=" + id + "&path=" + enc(a));
        post("/api/playlists", "action=add&id=" + id + "&track=2");
        post("/api/playlists", "action=add&id=" + id + "&path=" + enc("/gone/x.mp3"));
        // Four adds give size 3: a, c (track=2) and /gone/x.mp3; adding a a second time is
        // ignored.
        JSONObject p = new JSONArray(post("/api/playlists", "action=add&id=" + id + "&path=" + enc(a))).getJSONObject(0);
        assertEquals("Road", p.getString("name"));
        assertEquals(3, p.getInt("size"));

        // Removing position 0 drops a, so c moves to the front, followed by /gone/x.mp3.
        p = new JSONArray(post("/api/playlists", "action=remove&id=" + id + "&pos=0")).getJSONObject(0);
        assertEquals(c, p.getJSONArray("paths").getString(0));
        post("/api/playlists", "action=play&id=" + id + "&pos=0");
        until(() -> CoreService.player.isPlaying());
        assertEquals("c", state().getString("title"));
        assertEquals(1, state().getInt("queuelen")); // the path not in the library is skipped

        // delete answers with the remaining list, now empty, and a fresh Playlists sees the same.
        assertEquals(0, new JSONArray(post("/api/playlists", "action=delete&id=" + id)).length());
        assertEquals(0, new Playlists(ctx()).all().size());
    }

    @Test public void resumesLastTrackAtSavedPosition() throws Exception {
        String dir = startWith("a.mp3", "b.mp3");
        // Play b, move to 8 s and pause; the service then has to keep the last track and position
        // across stop().
        cmd("playat&v=1");
        until(() -> CoreService.player.isPlaying());
        cmd("seek&v=8000");
        cmd("pause");
        stop(svc);

        // Restarted on the same folder, toggle resumes b at 8 s rather than a from the start.
        svc = start(dir);
        cmd("toggle");
        until(() -> CoreService.player.isPlaying());
        JSONObject s = state();
        assertEquals("b", s.getString("title"));
        assertEquals(8, s.getInt("pos") / 1000);
    }
}
