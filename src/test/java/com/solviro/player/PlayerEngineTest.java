/*
 * Drives PlayerEngine directly on Robolectric's ShadowMediaPlayer, where every data source reports
 * a TRACK_MS duration, so idling TRACK_MS plays a track to its end. Tests start playback through
 * playTracks, playAt or pushNow, advance the clock with idle, and read current(), index(),
 * status() and the push queue. Together they pin down repeat at the end, prev, a second push
 * arriving soon after the first, skipping on errors, and what follows the end of a track.
 */
package com.solviro.player;

import static com.solviro.player.AppHost.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Player rules: advancing at the end, prev, the double push and what plays after a track ends. */
@RunWith(RobolectricTestRunner.class)
public class PlayerEngineTest {
    private static final int TRACK_MS = 5000;
    /**
     * These URLs only serve as data sources the shadow player matches on.
     */
    private static final String URL1 = "http://127.0.0.1:9/one.mp3", URL2 = "http://127.0.0.1:9/two.mp3";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private PlayerEngine p;
    private final List<Track> tracks = new ArrayList<>();

    @Before public void setUp() throws Exception {
        // Each source lasts 5000 ms, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        p = new PlayerEngine(ctx(), null);
        File dir = music(tmp.newFolder(), "a.mp3", "b.mp3");
        tracks.add(new Track(null, null, null, new File(dir, "a.mp3").getPath(), 0));
        tracks.add(new Track(null, null, null, new File(dir, "b.mp3").getPath(), 0));
    }

    private String playing() {
        // Waits until the engine reports playing, then returns the current track's title.
        until(() -> p.isPlaying());
        return p.current().title;
    }

    @Test public void autoNextAtTheEndFollowsRepeat() {
        // Starts on the last track (index 1, b); with repeatAll left at its setting, the end wraps
        // to a.
        p.playTracks(tracks, 1);
        playing();
        idle(TRACK_MS);
        assertEquals("a", playing()); // repeat all wraps

        p.repeatAll = false;
        p.playAt(1);
        playing();
        idle(TRACK_MS);
        // With repeatAll off, the end of the last track stops playback, and the index stays on
        // that track.
        assertFalse(p.isPlaying());
        assertEquals(1, p.index());
    }

    @Test public void prevRestartsAfterFourSeconds() {
        p.playTracks(tracks, 1);
        playing();
        // At 4500 ms, past four seconds in, prev restarts b instead of going back to a.
        idle(4500);
        p.prev();
        idle(0);
        assertEquals("b", playing());
        assertTrue(p.positionMs() < 1000);
    }

    @Test public void aSecondPushWithinFourSecondsIsQueued() {
        p.pushNow("One", URL1);
        assertEquals("One", playing());
        p.pushNow("Again", URL1); // the same URL only refreshes the time
        // A different URL within four seconds goes to the push queue instead of replacing the
        // playing one.
        p.pushNow("Two", URL2);
        assertEquals("One", p.current().title);
        assertEquals(1, p.pushQueueSize());
        assertEquals(URL2, p.pushQueue().get(0)[0]);
    }

    @Test public void anErrorSkipsOnlyToAnotherTrackNotChosenSince() {
        List<DataSource> failing = List.of(DataSource.toDataSource(URL1), DataSource.toDataSource(tracks.get(0).path));
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo m = new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
            // URL1 and a.mp3 raise a media error 1000 ms after they start.
            if (failing.contains(ds)) m.scheduleErrorAtOffset(1000, 1, 0);
            return m;
        });
        p.pushNow("One", URL1);
        playing();
        idle(1600);
        // A single pushed URL has nothing else to fall back to, so playback stops with the error
        // status.
        assertEquals("播放出错", p.status()); // a single URL is not tried again

        p.playTracks(tracks, 0);
        playing();
        idle(1000);
        // b is chosen as a's error comes due; the engine must keep b instead of skipping past it.
        p.playAt(1); // picked within 500 ms of the error
        idle(600);
        assertEquals("b", playing());
    }

    @Test public void afterATrackEndsNextUrlThenPushQueueThenStop() {
        p.playTracks(tracks, 0);
        playing();
        // After a ends, the next URL plays first, then the pushed entry, and then playback stops.
        p.setNextUrl(URL1);
        p.pushNext("Two", URL2);
        idle(TRACK_MS);
        // The URL's title comes from its file name without the extension.
        assertEquals("one", playing());
        idle(TRACK_MS);
        assertEquals("Two", playing());
        idle(TRACK_MS);
        assertFalse(p.isPlaying());
        assertEquals("停止", p.status());
        // After stopping, current() still returns the last track that played.
        assertEquals("Two", p.current().title);
    }
}
