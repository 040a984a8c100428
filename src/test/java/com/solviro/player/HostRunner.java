package com.solviro.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Not a test: the host that starts the app for a run by hand (./solviro.sh start). It does the
 * device's part only: launches the launcher activity, builds the service that it started, lets any
 * source play for TRACK_SECONDS (the decoder's stand-in), keeps the main looper in step with real
 * time, and ends cleanly after RUN_SECONDS or when STOP_FILE appears. The app's data folder lasts
 * between runs like a device's storage: it is kept in APP_DATA (default target/app-data).
 */
@RunWith(RobolectricTestRunner.class)
public class HostRunner {
    private static long env(String name, long def) {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? def : Long.parseLong(v);
    }

    /** Replaces what is in {@code to} with a copy of {@code from}, if that exists. */
    private static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        if (Files.exists(to)) {
            try (Stream<Path> old = Files.walk(to)) {
                for (Path p : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
            }
        }
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path q = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(q);
                else Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Test public void run() throws Exception {
        ShadowLog.stream = System.out;
        int trackMs = (int) env("TRACK_SECONDS", 180) * 1000;
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(trackMs, 300));
        File stop = new File(System.getenv().getOrDefault("STOP_FILE", "target/stop"));
        stop.delete();

        Application app = RuntimeEnvironment.getApplication();
        Path data = app.getDataDir().toPath();
        Path kept = new File(System.getenv().getOrDefault("APP_DATA", "target/app-data")).toPath();
        copyTree(kept, data);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> ui = Robolectric.buildActivity(main, launch).setup();
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<CoreService> svc = Robolectric.buildService(CoreService.class, started).create().startCommand(0, 1);
        System.out.println("SolviRo console: http://" + Net.localIp() + ":" + CoreService.port() + "/");

        long end = System.currentTimeMillis() + env("RUN_SECONDS", 3600) * 1000;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && !stop.exists()) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        System.out.println("SolviRo stopping");
        ui.pause().stop().destroy();
        while (CoreService.scanning) Thread.sleep(100);
        svc.destroy();
        android.app.QueuedWork.waitToFinish();
        copyTree(data, kept);
        System.out.println("SolviRo stopped");
    }
}
