/*
 * Exercises the running service and its entry points under Robolectric: the launcher activity,
 * start-up defaults, the boot receiver, the watchdog alarm, local scanning and the periodic
 * self-check. AppHost.start creates the service, optionally with local roots, and the tests then
 * talk to it through cmd, json and get over its HTTP port. Shadows of the context and the
 * AlarmManager expose the started services, activities and scheduled alarms.
 */
package com.solviro.player;

import static com.solviro.player.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Launcher screen, service start-up, receivers, local scan and the 30-second self-check. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ServiceController<CoreService> svc;

    @After public void tearDown() { if (svc != null) stop(svc); }

    /**
     * Reads the activity's layout as a flat list of TextViews, one line per child.
     */
    private static String text(MainActivity a) {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < root.getChildCount(); i++) sb.append(((TextView) root.getChildAt(i)).getText()).append('\n');
        return sb.toString();
    }

    private ShadowAlarmManager alarms() { return shadowOf((AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE)); }

    @Test public void launcherStartsServiceAndShowsItsState() throws Exception {
        // Forces English strings so the shown text can be matched.
        Lang.setOverride(ctx(), "en");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Creating the activity asks for CoreService to be started.
        Intent started = shadowOf(ctx()).getNextStartedService();
        assertEquals(CoreService.class.getName(), started.getComponent().getClassName());

        svc = start(music(tmp.newFolder(), "song.mp3").getPath());
        String shown = text(a);
        assertTrue(shown, shown.contains("Console http://127.0.0.1:" + CoreService.port()));
        // The same library count appears twice, once on the status line and once on the library
        // line.
        assertTrue(shown, shown.contains("Library 1 tracks\nLibrary 1 tracks")); // status line, library line
        cmd("playat&v=0");
        until(() -> CoreService.player.isPlaying());
        shown = text(a);
        assertTrue(shown, shown.contains("song\nUnknown artist\nPlaying"));
    }

    @Test public void startUp() throws Exception {
        AudioManager am = (AudioManager) ctx().getSystemService(Context.AUDIO_SERVICE);
        // Volume is set to 0 before start, and the service raises it to 60 percent.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // The cached track points at a missing file; the scan finds nothing, so the cache is kept.
        Library.saveCache(ctx(), Collections.singletonList(new Track("Cached", "Art", "", "/gone/c.mp3", 1000)));
        // Occupying 8080 during start makes the service take 8081.
        try (ServerSocket busy = new ServerSocket(8080)) {
            svc = start();
        }
        assertEquals(8081, CoreService.port());
        assertEquals(60, CoreService.player.volumePercent());
        assertEquals("Cached", array("/api/tracks").getJSONObject(0).getString("title")); // kept: the scan found nothing
        // The restart count persists across stop and start, going from 1 to 2.
        assertEquals(1, json("/api/health").getInt("restarts"));
        assertTrue(get("/dmr/desc.xml").contains("127.0.0.1:8081"));
        Notification n = shadowOf(svc.get()).getLastForegroundNotification();
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("http://127.0.0.1:8081"));
        // The watchdog repeats every 10 minutes, or 600000 ms.
        assertEquals(10 * 60 * 1000, alarms().getScheduledAlarms().get(0).getIntervalMs());
        stop(svc);

        svc = start();
        assertEquals(2, json("/api/health").getInt("restarts"));
    }

    @Test public void bootReceiver() throws Exception {
        String[] actions = {Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON",
                "com.htc.intent.action.QUICKBOOT_POWERON", Intent.ACTION_MY_PACKAGE_REPLACED,
                ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_USER_PRESENT};
        // Every action starts the service, but only BOOT_COMPLETED also starts an activity.
        for (String action : actions) { // registered through the manifest
            ctx().sendBroadcast(new Intent(action).setPackage(ctx().getPackageName()));
            idle(0);
            assertEquals(action, CoreService.class.getName(), shadowOf(ctx()).getNextStartedService().getComponent().getClassName());
            Intent ui = shadowOf(ctx()).getNextStartedActivity();
            assertEquals(action, Intent.ACTION_BOOT_COMPLETED.equals(action), ui != null);
        }
        BootReceiver r = new BootReceiver();
        // Screen-on starts the service; other, empty or null intents start nothing.
        r.onReceive(ctx(), new Intent(Intent.ACTION_SCREEN_ON));
        assertNotNull(shadowOf(ctx()).getNextStartedService());
        r.onReceive(ctx(), new Intent("other"));
        r.onReceive(ctx(), new Intent());
        r.onReceive(ctx(), null);
        assertNull(shadowOf(ctx()).getNextStartedService());

        svc = start();
        // Once the service is running, a boot broadcast starts neither the service nor the
        // activity.
        r.onReceive(ctx(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(ctx()).getNextStartedService());
        assertNull(shadowOf(ctx()).getNextStartedActivity());
    }

    @Test public void watchdogRestartsOnlyADeadService() throws Exception {
        svc = start();
        PendingIntent alarm = alarms().getScheduledAlarms().get(0).operation;
        // While the service is alive, the alarm starts nothing; after stop, the same PendingIntent
        // starts it again.
        alarm.send();
        idle(0);
        assertNull(shadowOf(ctx()).getNextStartedService());
        stop(svc);
        svc = null;
        alarm.send();
        idle(0);
        assertEquals(CoreService.class.getName(), shadowOf(ctx()).getNextStartedService().getComponent().getClassName());
    }

    @Test public void localScanCacheAndRescan() throws Exception {
        File dir = music(tmp.newFolder(), "b.mp3", "sub/a.flac", "notes.txt");
        svc = start(dir.getPath());
        // notes.txt is not counted.
        assertEquals(2, CoreService.tracks.size());
        List<Track> cached = new ArrayList<>();
        assertEquals(2, Library.loadCache(ctx(), cached));
        // The cache stores canonical paths, and sub/a.flac comes before b.mp3.
        assertEquals(new File(dir, "sub/a.flac").getCanonicalPath(), cached.get(0).path);

        // A new 3000-byte file is only picked up by the rescan.
        Files.write(new File(dir, "c.ogg").toPath(), new byte[3000]);
        cmd("rescan");
        waitScan();
        assertEquals(3, json("/api/state").getInt("count"));
    }

    @Test public void rescanDuringAScanIsDropped() throws Exception {
        AtomicInteger listings = new AtomicInteger();
        HttpServer dav = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dav.createContext("/", x -> {
            listings.incrementAndGet();
            // Each listing takes 1.5 seconds and returns an empty 207, so rescans overlap the
            // running scan.
            try { Thread.sleep(1500); } catch (InterruptedException e) { }
            x.sendResponseHeaders(207, -1);
            x.close();
        });
        dav.start();
        try {
            Config.addSource(ctx(), new Config.Source("webdav", "slow", "http://127.0.0.1:" + dav.getAddress().getPort() + "/", "", ""));
            svc = start();
            cmd("rescan");
            assertTrue(CoreService.scanning);
            cmd("rescan");
            waitScan();
            // Two listings in all: the rescan issued while scanning was true added none.
            assertEquals(2, listings.get());
        } finally { dav.stop(0); }
    }

    @Test public void selfCheckRestartsDeadHttp() throws Exception {
        svc = start();
        int port = CoreService.port();
        // Stops only the HTTP server; within 30 seconds the self-check brings it back on the same
        // port.
        CoreService.http.stop();
        idle(30_000);
        assertEquals(port, CoreService.port());
        assertTrue(json("/api/health").getBoolean("httpOk"));
    }
}
