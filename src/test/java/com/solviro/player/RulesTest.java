/*
 * Unit checks on the storage and naming rules that the service relies on, each run against
 * Robolectric's application context. Config keeps local roots and network sources in shared
 * preferences; Track derives titles, subtitles and the remote flag; Playlists stores playlists and
 * favourites in a file that a second instance reads back. Library.scan walks the configured roots.
 */
package com.solviro.player;

import static com.solviro.player.AppHost.*;
import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the jobs: settings storage, track naming, playlist file, library walk. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void configRoots() {
        // Until roots are saved, the defaults include /sdcard.
        assertTrue(Config.localRoots(ctx()).contains("/sdcard")); // defaults while unset
        // Entries are trimmed and blank ones are dropped.
        Config.setLocalRoots(ctx(), Arrays.asList(" /a ", "", "  ", "/b"));
        assertEquals(Arrays.asList("/a", "/b"), Config.localRoots(ctx()));
        Config.setLocalRoots(ctx(), Collections.<String>emptyList());
        // A saved empty list stays empty rather than falling back to the defaults.
        assertEquals(0, Config.localRoots(ctx()).size()); // no defaults once saved
    }

    @Test public void configSources() {
        // Tabs, a newline, a space and % in the fields must survive the stored encoding.
        Config.addSource(ctx(), new Config.Source("webdav", "my\tnas", "http://h/a b\n", "u", "p%\t"));
        Config.Source s = Config.sources(ctx()).get(0);
        assertEquals("my\tnas", s.label);
        assertEquals("http://h/a b\n", s.url);
        assertEquals("p%\t", s.pass);
        String good = s.encode();
        // Writes one unparsable line ahead of a valid one; loading skips it, so only one source
        // remains and index 1 is out of range.
        ctx().getSharedPreferences("lemusic", Context.MODE_PRIVATE).edit()
                .putString("net_sources", "broken line\n" + good).commit();
        assertEquals(1, Config.sources(ctx()).size());
        assertFalse(Config.removeSource(ctx(), 1));
        assertTrue(Config.removeSource(ctx(), 0));
    }

    @Test public void trackNames() {
        // A blank title falls back to the URL's file name, decoded and without its extension or
        // query. A null artist gives the unknown-artist text, and the "<unknown>" album is left
        // out.
        Track t = new Track(" ", null, "<unknown>", "http://h/dir/My%20Song.mp3?x=1", 0);
        assertEquals("My Song", t.title);
        assertEquals("未知艺术家", t.subtitle());
        assertTrue(t.remote);
        // A file name of twenty hex characters gets the fixed generic title for pushed songs
        // instead of that name.
        assertEquals("手机推送的歌曲", Track.remote(null, "http://h/0123456789abcdef0123.mp3").title);
        // A leading dot stays in the title, and a "<unknown>" artist is shown as the
        // unknown-artist text before the album.
        Track local = new Track(null, "<unknown>", "Album", "/music/.hidden", 0);
        assertEquals(".hidden", local.title);
        assertEquals("未知艺术家 · Album", local.subtitle());
        assertFalse(local.remote);
    }

    @Test public void playlistFileRoundTrip() throws Exception {
        Playlists p = new Playlists(ctx());
        // A path with a backslash, a tab and a newline has to round-trip through the file.
        String odd = "C:\\x\ty\nz";
        Playlists.PL one = p.create("A\tB\\");
        Thread.sleep(2); // ids come from the clock's milliseconds
        // A blank name is replaced by the default playlist name.
        Playlists.PL two = p.create(" ");
        assertTrue(p.add(one.id, odd));
        assertFalse(p.add(one.id, odd));
        assertTrue(p.add(two.id, odd)); // duplicates are refused per playlist only
        p.toggleFav(odd);

        // A fresh instance reads back what the first one saved.
        Playlists back = new Playlists(ctx());
        assertEquals("A\tB\\", back.find(one.id).name);
        assertEquals("我的列表", back.find(two.id).name);
        assertEquals(Collections.singletonList(odd), back.find(one.id).paths);
        assertTrue(back.isFav(odd));
        // Renaming to a blank name is refused.
        assertFalse(back.rename(one.id, " "));
    }

    @Test public void libraryWalk() throws Exception {
        // Hidden and Android folders are skipped, as are non-audio files; a file eight folders
        // down is found, while one nine folders down is not.
        File root = music(tmp.newFolder("root"), "b.mp3", "A.flac", "sub/c.ogg", ".hidden/h.mp3",
                "Android/x.mp3", "1/2/3/4/5/6/7/8/deep8.mp3", "1/2/3/4/5/6/7/8/9/deep9.mp3", "readme.txt");
        // This copy has the same name and size as b.mp3, and only one b remains in the results.
        Files.copy(new File(root, "b.mp3").toPath(), new File(root, "sub/b.mp3").toPath()); // same name and size
        File alias = new File(tmp.getRoot(), "alias");
        // The second root reaches the same files through a symlink, and they are not listed twice.
        Files.createSymbolicLink(alias.toPath(), root.toPath()); // same files under another path
        Config.setLocalRoots(ctx(), Arrays.asList(root.getPath(), alias.getPath()));

        List<Track> ts = Library.scan(ctx());
        StringBuilder titles = new StringBuilder();
        for (Track t : ts) titles.append(t.title).append(' ');
        // Titles come out in a case-insensitive order: A before b.
        assertEquals("A b c deep8 ", titles.toString());
    }
}
