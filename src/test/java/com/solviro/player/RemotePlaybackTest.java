/*
 * Checks how CoreService plays a pushed URL, using an HttpServer that serves fixed files, a
 * redirect, a 404 and a slow chunked stream. Each test pushes with now=1 through cmd and waits
 * until the expected source is decoded and playing. A full download should be played from the
 * cache, while a tiny body or a failed fetch is streamed instead. A newer push must cut the older
 * download's connection, which the slow handler reports through slowCut.
 */
package com.solviro.player;

import static com.solviro.player.AppHost.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** A pushed URL: downloaded to the cache and played, or streamed; a newer request drops an older download. */
@RunWith(RobolectricTestRunner.class)
public class RemotePlaybackTest {
    private HttpServer files;
    private String base;
    private ServiceController<CoreService> svc;
    /**
     * slowStarted opens after the first 1000 bytes are flushed; slowCut opens when writing to the
     * client fails.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1), slowCut = new CountDownLatch(1);

    @Before public void setUp() throws IOException {
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/big.mp3", x -> { x.sendResponseHeaders(200, 20000); x.getResponseBody().write(new byte[20000]); x.close(); });
        files.createContext("/tiny.mp3", x -> { x.sendResponseHeaders(200, 100); x.getResponseBody().write(new byte[100]); x.close(); });
        files.createContext("/missing.mp3", x -> { x.sendResponseHeaders(404, -1); x.close(); });
        // The redirect target is relative, so the client has to resolve it against the original
        // URL.
        files.createContext("/moved.mp3", x -> {
            x.getResponseHeaders().add("Location", "/big.mp3");
            x.sendResponseHeaders(302, -1);
            x.close();
        });
        // Sends 100 chunks of 1000 bytes, 100 ms apart, so the stream takes about 10 seconds
        // unless the client drops it.
        files.createContext("/slow.mp3", x -> {
            x.sendResponseHeaders(200, 0);
            OutputStream o = x.getResponseBody();
            try {
                for (int i = 0; i < 100; i++) {
                    o.write(new byte[1000]);
                    o.flush();
                    slowStarted.countDown();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException cut) { slowCut.countDown(); }
            x.close();
        });
        // HttpServer otherwise runs handlers on its single dispatcher thread, and the slow handler
        // would then block every other request.
        files.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        files.start();
        base = "http://127.0.0.1:" + files.getAddress().getPort();
        svc = start();
    }

    @After public void tearDown() {
        stop(svc);
        files.stop(0);
    }

    private void playNow(String url) throws Exception {
        // The URL is form-encoded because it is carried as a query parameter of the command.
        cmd("push&now=1&url=" + URLEncoder.encode(url, "UTF-8"));
    }

    private void untilPlaying(String source) { until(() -> wasDecoded(source) && CoreService.player.isPlaying()); }

    @Test public void downloadedOrStreamed() throws Exception {
        playNow(base + "/moved.mp3"); // redirected, then downloaded
        until(() -> decodedDownload() != null && CoreService.player.isPlaying());
        assertEquals(20000, decodedDownload().length());
        // The title comes from the pushed URL, not from the redirect target.
        assertEquals("moved", state().getString("title"));

        playNow(base + "/tiny.mp3"); // too small to be a whole file: streamed
        untilPlaying(base + "/tiny.mp3");
        // Exactly one file named stream* is left in the cache directory.
        assertEquals(1, ctx().getCacheDir().list((d, n) -> n.startsWith("stream")).length); // the earlier download is gone
        playNow(base + "/missing.mp3"); // the download failed: streamed
        untilPlaying(base + "/missing.mp3");
        // One decode per push: the download, then two streams.
        assertEquals(3, decoded.size());
    }

    @Test public void aNewerRequestDropsTheOlderDownload() throws Exception {
        playNow(base + "/slow.mp3");
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        // Shows the buffering status while the slow body is still arriving.
        assertEquals("缓冲中…", state().getString("status"));
        playNow(base + "/big.mp3");
        until(() -> decodedDownload() != null && CoreService.player.isPlaying());
        // The older transfer's connection has been cut, and only big was ever decoded.
        assertTrue(slowCut.await(5, TimeUnit.SECONDS));
        assertEquals(1, decoded.size());
        assertEquals("big", state().getString("title"));
    }
}
