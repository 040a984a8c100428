package com.solviro.player;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Test helper: runs CoreService under Robolectric as the device would and talks to it over HTTP. */
final class AppHost {
    /** How long any source plays (the device's decoder stand-in). */
    static final int TRACK_MS = 60_000;

    /** Every source the decoder stand-in was given since start(). */
    static final List<DataSource> decoded = Collections.synchronizedList(new ArrayList<>());

    static Application ctx() { return RuntimeEnvironment.getApplication(); }

    /** Starts the service with these local roots and waits for its first scan. */
    static ServiceController<CoreService> start(String... roots) {
        CoreService.tracks.clear();
        decoded.clear();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            decoded.add(ds);
            return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
        });
        Config.setLocalRoots(ctx(), Arrays.asList(roots));
        ServiceController<CoreService> c = Robolectric.buildService(CoreService.class).create();
        waitScan();
        return c;
    }

    static void stop(ServiceController<CoreService> c) {
        waitScan();
        c.destroy();
    }

    static void waitScan() { until(() -> !CoreService.scanning); }

    /** Runs the main looper (fake time 10x real time) until the condition holds. */
    static void until(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 20_000;
        while (!ok.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(100);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        idle(0);
    }

    static void idle(long fakeMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(fakeMs)); }

    /** A folder with audio files of distinct sizes (the library dedups by name@size). */
    static File music(File dir, String... names) throws IOException {
        dir.mkdirs();
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[1000 + 10 * i]);
        }
        return dir;
    }

    static boolean wasDecoded(String source) { return decoded.contains(DataSource.toDataSource(source)); }

    /** The downloaded file in the cache that the decoder was given, or null. */
    static File decodedDownload() {
        for (File f : ctx().getCacheDir().listFiles((d, n) -> n.startsWith("stream"))) {
            if (wasDecoded(f.getAbsolutePath())) return f;
        }
        return null;
    }

    /** One raw HTTP exchange with the running service; returns the whole response. */
    static String http(String method, String path, String headers, String body) throws IOException {
        try (Socket s = new Socket("127.0.0.1", CoreService.port())) {
            byte[] b = body == null ? new byte[0] : body.getBytes(UTF_8);
            s.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                    + (headers == null ? "" : headers) + "Content-Length: " + b.length + "\r\n\r\n").getBytes(UTF_8));
            s.getOutputStream().write(b);
            return new String(s.getInputStream().readAllBytes(), UTF_8);
        }
    }

    static String body(String response) { return response.substring(response.indexOf("\r\n\r\n") + 4); }

    static String get(String path) throws IOException { return body(http("GET", path, null, null)); }

    static String post(String path, String form) throws IOException {
        return body(http("POST", path, "Content-Type: application/x-www-form-urlencoded\r\n", form));
    }

    static JSONObject json(String path) throws Exception { return new JSONObject(get(path)); }

    static JSONArray array(String path) throws Exception { return new JSONArray(get(path)); }

    static JSONObject state() throws Exception { return json("/api/state"); }

    /** A player command; then the main looper runs what it posted (seeks, prepares). */
    static void cmd(String query) throws IOException {
        get("/api/cmd?do=" + query);
        idle(0);
    }
}
