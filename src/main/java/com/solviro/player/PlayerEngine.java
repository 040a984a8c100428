/*
 * Plays a track queue through one MediaPlayer at a time, with auto-advance, shuffle, repeat-all, a
 * one-shot next URL and a FIFO push queue of URLs. Every play request goes through playAt, which
 * bumps seq, releases the old player, and then either calls changeSource for local paths or
 * startRemote, which downloads on a background thread and posts the result back to the main-thread
 * Handler. On completion the engine tries nextUrl first, then the push queue, then either stops
 * (fromDlna) or calls next. The Listener hears every track, state and status change, and the last
 * path and position are kept in SharedPreferences so toggle can resume there.
 */
package com.solviro.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 自动连播引擎。
 *  - 远端 URL 下载到 cacheDir 临时文件再播放
 *  - 播放序号 seq，快速点歌时旧下载完成不会抢占当前播放
 *  - /mnt/smb/ 路径：本地不存在才 ensureUsable
 *  - 播放出错后跳下一首
 */
public class PlayerEngine {
    /**
     * Stores the application context rather than the caller's; it is used for the cache dir,
     * preferences, SMB checks and system services.
     */
    private final Context ctx;
    private final Listener listener;
    private final AudioManager am;
    private MediaPlayer mp;
    /**
     * Download results, delayed seek re-checks and error skips are all posted here, so they run on
     * the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Random rnd = new Random();

    /**
     * Replaced wholesale by setQueue; playTracks hands it a copy, but setQueue keeps any list it
     * is given by reference.
     */
    private List<Track> queue = new ArrayList<Track>();
    /**
     * -1 means nothing has been selected; toggle uses that to decide whether to restore the saved
     * track.
     */
    private int index = -1;
    /**
     * Becomes true only in onPrepared; release, error and every new playAt or changeSource clear
     * it, and position, seek and toggle all check it.
     */
    private boolean prepared = false;
    private boolean wantPlay = false;      // 用户意图是否播放（网络下载/prepare 期间为 true，等起播）
    // 每次点歌/换源/停止自增。远端下载 Runnable 捕获启动时的 seq，
    // 完成后与当前 seq 比较——旧下载落地不会被误用为新歌。
    private volatile int seq = 0;
    private String status = "就绪";
    /**
     * Set by playAt and used once in onPrepared, then reset to NO_PENDING_SEEK; only values
     * above 1000 actually cause a seek.
     */
    private int pendingSeekMs = NO_PENDING_SEEK;
    /**
     * Only checked on automatic advance past the last track; a manual next always wraps to index
     * 0.
     */
    public boolean repeatAll = true;
    public boolean shuffle = false;
    private volatile String nextUrl;         // 预定的下一首 URL，完播时优先播放
    /**
     * True while the queue holds a single URL from playUrl; completion then stops instead of
     * moving through the queue.
     */
    public  volatile boolean fromDlna = false;
    // 待播队列：{url, referer}，下一首时优先消耗
    private final java.util.List<String[]> pushQ = new java.util.ArrayList<String[]>();
    public synchronized int pushQueueSize() { return pushQ.size(); }
    /** 清空待播队列 */
    public synchronized void pushQueueClear() { pushQ.clear(); lastPushTs = 0; notifyState(); }
    /** 移除指定位置的待播项；成功移除返回 true */
    public synchronized boolean pushQueueRemove(int pos) {
        // An out-of-range position returns false and sends no state notification.
        if (pos < 0 || pos >= pushQ.size()) return false;
        pushQ.remove(pos);
        notifyState();
        return true;
    }
    /** 取出下一待播项 */
    private synchronized String[] pushQueuePoll() {
        // Takes from the head, so entries play in the order they were pushed; returns null when
        // empty.
        return pushQ.isEmpty() ? null : pushQ.remove(0);
    }
    public synchronized java.util.List<String[]> pushQueue() {
        // Returns a snapshot, so callers can iterate without holding the lock; the String[]
        // entries are shared, not copied.
        return new java.util.ArrayList<String[]>(pushQ);
    }
    /**
     * Callbacks run synchronously inside engine calls; onStatus receives every text passed to
     * setStatus.
     */
    public static interface Listener {
        void onTrackChanged(Track t);
        void onPlayStateChanged();
        void onStatus(String s);
    }

    public PlayerEngine(Context ctx, Listener l) {
        this.ctx = ctx.getApplicationContext();
        this.listener = l;
        this.am = (AudioManager) this.ctx.getSystemService(Context.AUDIO_SERVICE);
        // The cache file name depends on seq, which restarts at 0, and startRemote reuses any
        // non-empty existing file. Clearing stream* files here keeps a previous run's file from
        // being played as a new download.
        cleanCache();
        loadLast();           // 启动即加载上次播放位置
    }

    /** 上次播放位置持久化 */
    private String lastPath = null; private int lastPosMs = 0;
    private android.content.SharedPreferences lastSp() {
        return ctx.getSharedPreferences("solviro_last", Context.MODE_PRIVATE);
    }
    private void loadLast() {
        // If anything fails, lastPath stays null and lastPosMs stays 0, so toggle falls back to
        // the first track.
        try { android.content.SharedPreferences sp = lastSp();
              lastPath = sp.getString("path", null); lastPosMs = sp.getInt("pos", 0);
        } catch (Throwable e) {}
    }
    /** 保存当前歌路径与播放位置 */
    public void saveLast() {
        try { Track t = current(); if (t == null || t.path == null) return;
              // Before prepare, positionMs returns 0, so p is 0 in that case.
              int p = Math.max(0, positionMs());
              // 优先用当前位置；若为 0 且是同一首则沿用上次值
              boolean same = t.path.equals(lastPath);
              // Example: the last save recorded 65000 ms for this path; saving again while the
              // player is still unprepared yields p=0, so 65000 is kept.
              if (same && p == 0) { p = lastPosMs; }
              lastPath = t.path; lastPosMs = p;
              lastSp().edit().putString("path", lastPath).putInt("pos", lastPosMs).apply();
        } catch (Throwable e) {}
    }
    /**
     * Linear search by path; with duplicate paths the first match wins, and -1 means not found or
     * the queue is empty.
     */
    private int indexOfLast() {
        if (lastPath == null || queue.isEmpty()) return -1;
        for (int i = 0; i < queue.size(); i++) {
            Track t = queue.get(i);
            if (t != null && lastPath.equals(t.path)) return i;
        }
        return -1;
    }

    /**
     * A null list becomes a fresh empty list; index is not reset, which is why current() checks
     * bounds.
     */
    public void setQueue(List<Track> q) { this.queue = q == null ? new ArrayList<Track>() : q; }
    public List<Track> queue() { return queue; }
    public int index() { return index; }
    public Track current() { return (index >= 0 && index < queue.size()) ? queue.get(index) : null; }
    public String status() { return status; }
    private void setStatus(String s) { status = s; if (listener != null) listener.onStatus(s); }

    /**
     * Marks "no pending seek"; any value of 1000 or less has the same effect in onPrepared.
     */
    private static final int NO_PENDING_SEEK = -1;

    public void playTracks(java.util.List<Track> tracks, int startIdx) {
        if (tracks == null || tracks.isEmpty()) return;
        fromDlna = false;
        setQueue(new ArrayList<Track>(tracks));
        // An out-of-range start index falls back to the first track.
        if (startIdx < 0 || startIdx >= tracks.size()) startIdx = 0;
        playAt(startIdx);
    }

    /** 直接播放指定 URL（单曲队列） */
    public void playUrl(String title, String url) {
        fromDlna = true;
        // A one-track queue of a remote Track, so playAt sends it through startRemote.
        ArrayList<Track> q = new ArrayList<Track>();
        q.add(Track.remote(title, url));
        setQueue(q);
        playAt(0);
        // playAt 会把 fromDlna 置为 false，这里再设回
        fromDlna = true;
    }

    /** 预定下一首 URL，当前首播完时直接播 */
    public String nextUrl() { return nextUrl; }
    public void setNextUrl(String url) { this.nextUrl = url; }

    private volatile long lastPushTs = 0;
    /** 追加到待播队列（url, referer） */
    public void pushNext(String referer, String url) {
        // Blank URLs are ignored; entries are stored as {trimmed url, referer or ""}.
        if (url == null || url.trim().isEmpty()) return;
        synchronized (this) {
            pushQ.add(new String[]{url.trim(), referer == null ? "" : referer});
            android.util.Log.i("SolviRo", "push queue += " + url + " (" + pushQ.size() + ")");
        }
        notifyState();
    }

    public void pushNow(String referer, String url) {
        if (url == null || url.trim().isEmpty()) return;
        String trimUrl = url.trim();
        // 同一首且正在播放：只刷新时间戳
        String cur = current() == null ? null : current().path;
        boolean playing = isPlaying();
        // Pushing the URL that is already playing only refreshes lastPushTs, so a different push
        // within 4 s is queued instead of cutting in.
        if (cur != null && trimUrl.equals(cur) && playing) {
            lastPushTs = System.currentTimeMillis();
            return;
        }
        // 4 秒内再次推送且正在播放 → 入待播队列，否则立即播放
        long now = System.currentTimeMillis();
        // Example: a push at t=0 plays at once; another at t=2500 while playing is queued.
        // isPlaying is false while buffering, so a second push during a download replaces it
        // instead.
        boolean doublePush = (now - lastPushTs < 4000) && playing;
        lastPushTs = now;
        if (doublePush) { pushNext(referer, trimUrl); return; }
        playUrl(referer, trimUrl);
    }

    /** 远端 URL 下载到 cacheDir 再播放。
     *  - 用点歌序号确保快速换歌时旧下载不抢占
     *  - 下载完成前保持 wantPlay=true（只显示"缓冲..."，不改 prepared 状态）
     *  - changeSource 前会再校验序号，确保当前还是最新点歌 */
    private void startRemote(final Track tr, final int mySeq) {
        setStatus("缓冲中…");
        notifyState();
        // Only this download's file is kept: earlier ones are no longer played.
        cleanCache();
        new Thread(new Runnable() { public void run() {
            File tmp = null;
            try {
                File cache = ctx.getCacheDir();
                // Example: with seq 7 and URL ".../a.flac?x=1", the file is stream7.flac in the
                // cache dir.
                String fn = "stream" + mySeq + extOf(tr.path);
                tmp = new File(cache, fn);
                // A non-empty file with this name is reused without downloading.
                if (!tmp.exists() || tmp.length() == 0) {
                    java.util.Map<String, String> hdr = new java.util.HashMap<String, String>();
                    Config.Source ms = matchSource(tr.path);
                    // A configured WebDAV source whose URL prefixes this path supplies basic-auth
                    // headers.
                    if (ms != null) hdr.putAll(Net.basicAuth(ms.user, ms.pass));
                    // FTP：下载到临时文件
                    if (tr.path.startsWith("ftp://")) {
                        Config.Source fs = matchFtpSource(tr.path);
                        // FTP uses the credentials of the ftp source with the same host, or null
                        // if none matches.
                        Ftp.download(tr.path, tmp, fs == null ? null : fs.user, fs == null ? null : fs.pass);
                    } else
                    Net.download(tr.path, tmp, hdr, null, new Net.Cancel() {
                        // Stops the download as soon as another playAt, stop or release has
                        // changed seq.
                        public boolean cancelled() { return mySeq != seq; }
                    }, 12 * 1000);
                }
                // 回主线程再次校验序号（下载过程中可能已换歌）
                final String sp = tmp.getAbsolutePath();
                final long size = tmp.length();
                ui.post(new Runnable() { public void run() {
                    if (mySeq != seq) return;     // 过期，丢弃
                    if (size == 0) {
                        setStatus("源返回空文件"); notifyState(); return;
                    }
                    // A file under 8192 bytes is not played from cache; the original URL is passed
                    // to MediaPlayer to stream instead.
                    if (size < 8192) {
                        // 文件过小，改为直接流式播放
                        setStatus("流式播放"); changeSource(tr.path);
                        return;
                    }
                    setStatus("播放"); changeSource(sp);
                }});
            } catch (Throwable e) {
                // 已换歌（seq 变化）则直接丢弃
                if (mySeq != seq) return;
                // The partial file is deleted before falling back to streaming the original URL.
                if (tmp != null) try { tmp.delete(); } catch (Throwable ig) {}
                ui.post(new Runnable() { public void run() {
                    if (mySeq != seq) return;
                    setStatus("流式播放（下载失败）");
                    changeSource(tr.path);   // 回退直接流式
                }});
                return;
            }
        }}, "remote-fetch").start();
    }

    /**
     * Matches WebDAV sources by case-insensitive URL prefix; the first match in configuration
     * order wins.
     */
    private Config.Source matchSource(String url) {
        List<Config.Source> srcs = Config.sources(ctx);
        for (int i = 0; i < srcs.size(); i++) {
            Config.Source sc = srcs.get(i);
            if ("webdav".equals(sc.type) && sc.url != null
                    && url.toLowerCase().startsWith(sc.url.toLowerCase()))
                return sc;
        }
        return null;
    }
    /** 匹配已配置的 ftp 源，用其凭证下载 */
    private Config.Source matchFtpSource(String url) {
        // Compares the host part (element 0 of Ftp.splitUrl) case-insensitively with each ftp
        // source's host.
        String host = Ftp.splitUrl(url)[0];
        List<Config.Source> srcs = Config.sources(ctx);
        for (int i = 0; i < srcs.size(); i++) {
            Config.Source sc = srcs.get(i);
            if ("ftp".equals(sc.type) && sc.url != null
                    && Ftp.splitUrl(sc.url)[0].equalsIgnoreCase(host)) return sc;
        }
        return null;
    }
    private static String extOf(String url) {
        int q = url.indexOf('?'); if (q > 0) url = url.substring(0, q);
        int dot = url.lastIndexOf('.');
        if (dot > url.lastIndexOf('/')) return url.substring(dot);
        return ".bin";
    }

    private void changeSource(String path) {
        // Logs only the last 28 characters of the path.
        android.util.Log.i("SolviRo", "changeSource " + (path == null ? "null" : path.substring(Math.max(0, path.length() - 28))));
        // The previous player is torn down before the new one is built, so at most one MediaPlayer
        // exists.
        releasePlayerOnly();
        prepared = false;
        // SMB：本地不存在才检查挂载是否可用
        if (path != null && path.startsWith("/mnt/smb/")
                && !new File(path).exists()
                && !SmbMount.ensureUsable(ctx, path)) {
            setStatus("SMB 源离线");
            notifyState();
            return;
        }
        // mp is assigned before prepareAsync, so stop or release can tear down a player that is
        // still preparing.
        final MediaPlayer player = new MediaPlayer();
        mp = player;
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);
            player.setDataSource(path);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { public void onPrepared(MediaPlayer mplayer) {
                prepared = true;
                // If wantPlay was cleared during preparation, the player ends up prepared but not
                // started.
                if (wantPlay) {
                    try { mplayer.start(); setStatus("播放"); } catch (Throwable e) {}
                }
                // 恢复到待定的播放位置
                if (pendingSeekMs > 1000) {
                    final int seekMsF = pendingSeekMs;
                    try { mplayer.seekTo(seekMsF); } catch (Throwable e) {}
                    // 400ms 后复查：实际位置与目标差距 >3s 再 seek 一次
                    ui.postDelayed(new Runnable() { public void run() {
                        try {
                            if (mp == null || !prepared) return;
                            int cur = mp.getCurrentPosition();
                            if (Math.abs(cur - seekMsF) > 3000) mp.seekTo(seekMsF);
                        } catch (Throwable e) {}
                    }}, 400);
                }
                // Clears the target so a later prepare does not repeat this seek.
                pendingSeekMs = NO_PENDING_SEEK;
                notifyTrack();
                notifyState();
            }});
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer mplayer) {
                android.util.Log.i("SolviRo", "onCompletion: dlna=" + fromDlna + " nextUrl=" + nextUrl + " pushQ=" + pushQueueSize() + " idx=" + index + " qlen=" + queue.size());
                // Completion tries, in order: the one-shot nextUrl, the push queue, stopping for a
                // single pushed URL, and finally next(true).
                String nextNow = nextUrl;
                if (nextNow != null && nextNow.length() > 0) {
                    nextUrl = null;
                    playUrl(null, nextNow);
                    return;
                }
                String[] push = pushQueuePoll();
                // Push entries are {url, referer}, so the referer goes in as playUrl's first
                // argument and the URL as its second.
                if (push != null) { playUrl(push[1], push[0]); return; }
                if (fromDlna) {
                    wantPlay = false;
                    setStatus("停止");
                    notifyState();
                } else {
                    next(true);
                }
            }});
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() { public boolean onError(MediaPlayer mplayer, int what, int extra) {
                prepared = false;
                setStatus("播放出错");

                // 出错时若原本在播放，稍后跳下一首；其间已换歌则不跳，一首的队列也不重试同一首
                final boolean wasPlaying = wantPlay;
                final int errSeq = seq;
                ui.postDelayed(new Runnable() { public void run() {
                    if (wasPlaying && errSeq == seq && (queue.size() > 1 || pushQueueSize() > 0)) next(true);
                }}, 500);
                return true;
            }});
            player.prepareAsync();
        } catch (Throwable e) {
            prepared = false;
            setStatus("打不开文件");
        }
        notifyState();
    }

    // === 控制 ===
    public void toggle() {
        if (mp != null && prepared) {
            try {
                if (mp.isPlaying()) { saveLast(); wantPlay = false; mp.pause(); setStatus("暂停"); }
                else { wantPlay = true; mp.start(); setStatus("播放"); }
            } catch (Throwable e) {}
            notifyState();
        } else {
            // With nothing selected, this restores the saved track at its saved position if it is
            // in the queue, otherwise plays the first track.
            if (index < 0 && !queue.isEmpty()) {
                int restored = indexOfLast();
                if (restored >= 0) playAt(restored, lastPosMs);
                else playAt(0);
                return;
            }
            // Selected but not prepared (buffering, stopped or failed) restarts the current track
            // from the beginning.
            if (index >= 0) playAt(index);
        }
    }
    public void pause() {
        // Runs even when not prepared, in which case saveLast keeps the earlier saved position for
        // the same track.
        saveLast();
        if (mp != null && prepared) {
            try { wantPlay = false; mp.pause(); setStatus("暂停"); } catch (Throwable e) {}
            notifyState();
        }
    }
    public void resume() {
        if (mp != null && prepared) {
            try { wantPlay = true; mp.start(); setStatus("播放"); } catch (Throwable e) {}
            notifyState();
        } else if (index >= 0) {
            // playAt 会重置 fromDlna，重播后恢复原值
            boolean wasDlna = fromDlna;
            playAt(index);
            fromDlna = wasDlna;
        }
    }
    /**
     * index is kept, so a later resume or toggle replays the same track from the start.
     */
    public void stop() {
        saveLast();
        wantPlay = false;
        seq++;                  // 作废所有未完成的远端下载回调
        releasePlayerOnly();
        prepared = false;
        setStatus("停止");
        notifyState();
    }

    public void next(boolean auto) {
        // Pushed URLs always win over the regular queue, even for a manual next.
        String[] push = pushQueuePoll();      // 待播队列优先
        if (push != null) { playUrl(push[1], push[0]); return; }
        if (queue.isEmpty()) return;
        int nx;
        if (shuffle && queue.size() > 1) {
            // Redraws until the pick differs from the current index; the size check above ensures
            // the loop can end.
            do { nx = rnd.nextInt(queue.size()); } while (nx == index);
        } else {
            nx = index + 1;
        }
        // Only sequential order can run past the end; an automatic advance with repeatAll off
        // clears wantPlay and stops there.
        if (nx >= queue.size()) {
            if (auto && !repeatAll) { wantPlay = false; notifyState(); return; }
            nx = 0;
        }
        playAt(nx);
    }
    public void prev() {
        if (queue.isEmpty()) return;
        // More than 4 s into the track, prev restarts it instead of moving back.
        if (positionMs() > 4000) { seekTo(0); return; }
        // Wraps around: from index 0 it goes to the last track.
        int p = index - 1; if (p < 0) p = queue.size() - 1;
        playAt(p);
    }
    public void playAt(int i) { playAt(i, NO_PENDING_SEEK); }
    public void playAt(int i, int seekToMs) {
        if (queue.isEmpty()) return;
        pendingSeekMs = seekToMs;
        // Any index out of range, including past the end, becomes 0.
        if (i < 0) i = 0; if (i >= queue.size()) i = 0;
        fromDlna = false;
        this.index = i;
        wantPlay = true;
        prepared = false;
        // seq is raised before anything else starts, so any download still running for an earlier
        // request sees itself as stale.
        final int mySeq = ++seq;
        releasePlayerOnly();
        final Track tr = queue.get(i);
        notifyTrack();                // 先通知新曲目
        notifyState();
        if (tr.remote) {
            startRemote(tr, mySeq);
        } else {
            changeSource(tr.path);
        }
    }
    /**
     * Ignored until prepared; seeking at start-up goes through pendingSeekMs instead.
     */
    public void seekTo(int ms) {
        if (mp != null && prepared) {
            try { mp.seekTo(ms); } catch (Throwable e) {}
        }
    }

    /** 相对当前位置跳转，限制在 [0, 时长-1s] 内 */
    public void seekBy(int deltaMs) {
        // Example: duration 200000, position 195000, delta +10000 gives 205000, which is clamped
        // to 199000; with duration 0 there is no upper clamp.
        int dur = durationMs();
        int p = positionMs() + deltaMs;
        if (p < 0) p = 0;
        if (dur > 0 && p > dur - 1000) p = dur - 1000;
        seekTo(p);
    }
    public boolean isPlaying() {
        try { return mp != null && prepared && mp.isPlaying(); } catch (Throwable e) { return false; }
    }
    public boolean isPrepared() { return prepared; }
    public int positionMs() {
        try { return mp != null && prepared ? mp.getCurrentPosition() : 0; } catch (Throwable e) { return 0; }
    }
    public int durationMs() {
        // Falls back to the Track's stored duration when not prepared or when the player reports 0
        // or less.
        try { if (mp != null && prepared) { int d = mp.getDuration(); if (d > 0) return d; } } catch (Throwable e) {}
        Track t = current(); return t != null ? (int) t.durationMs : 0;
    }

    public int volumePercent() {
        try {
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Integer division rounds down: max 15 and cur 7 give 46.
            return max > 0 ? (cur * 100 / max) : 0;
        } catch (Throwable e) { return 0; }
    }
    public void setVolumePercent(int pct) {
        if (pct < 0) pct = 0; if (pct > 100) pct = 100;
        try {
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Example: max 15 and pct 5 give 0.75, which rounds to 1; pct 2 gives 0.3, which
            // rounds to 0 and is then raised to 1, so a non-zero percent never mutes.
            int v = Math.round(max * pct / 100f);
            if (v < 1 && pct > 0) v = 1;
            am.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
        } catch (Throwable e) {}
        notifyState();
    }

    /** 完整释放 */
    public void release() {
        // Unlike stop, it neither saves the position nor notifies the listener.
        wantPlay = false;
        ++seq;
        releasePlayerOnly();
        prepared = false;
    }

    private void releasePlayerOnly() {
        MediaPlayer old = mp;
        // mp is cleared before reset and release, so the delayed seek check sees null; failures
        // while tearing down are ignored.
        mp = null;
        if (old == null) return;
        try { old.reset(); } catch (Throwable ig) {}
        try { old.release(); } catch (Throwable ig) {}
    }

    private void notifyTrack() {
        // Saves only the path; the position is written by saveLast.
        try { Track c = current(); if (c != null && c.path != null) { lastPath = c.path; lastSp().edit().putString("path", lastPath).apply(); } } catch (Throwable e) {}
        if (listener != null) listener.onTrackChanged(current());
    }
    private void notifyState() {
        if (listener != null) listener.onPlayStateChanged();
    }

    /** 启动时及每次远端下载前清理缓存目录里的 stream* 临时文件 */
    private void cleanCache() {
        try {
            File[] fs = ctx.getCacheDir().listFiles();
            // listFiles returns null if the directory can't be listed, and then nothing is
            // deleted.
            if (fs != null) for (int i = 0; i < fs.length; i++) {
                if (fs[i].getName().startsWith("stream"))
                    fs[i].delete();
            }
        } catch (Throwable ig) {}
    }
}
