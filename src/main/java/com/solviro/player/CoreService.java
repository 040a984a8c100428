/*
 * Foreground service that owns the app's long-lived parts and exposes them through static fields:
 * the shared track list, player, playlists, HTTP server and UPnP server. onCreate wires them in a
 * fixed order: cached library, default volume, HTTP on the first free port, WiFi lock, UPnP on the
 * port HTTP got, network receiver, notification, background scan, a 30-second self-check loop and
 * an alarm watchdog. The scan thread swaps the track list under its monitor and hands it to player
 * and HTTP; every UI callback is posted to the main thread through the registered Ui. The static
 * instance is set in onCreate and cleared in onDestroy.
 */
package com.solviro.player;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** 常驻前台服务：持有 HTTP 服务 / 播放器 / 扫描器。 */
public class CoreService extends Service implements PlayerEngine.Listener {

    public static final String TAG = "SolviRo";

    /**
     * The same list object is passed to the player and HTTP server; the scan thread replaces its
     * contents while holding its monitor.
     */
    public static final List<Track> tracks = new ArrayList<>();
    /**
     * Set on the calling thread and cleared on the scan thread, hence volatile; it keeps doScan to
     * one scan thread.
     */
    public static volatile boolean scanning = false;
    public static Httpd http;
    public static PlayerEngine player;
    public static Playlists playlists;
    public static UpnpServer upnp;

    /**
     * Non-null between onCreate and onDestroy; alive(), isRunning(), requestRescan() and
     * healthStatic() all test it.
     */
    private static CoreService instance;
    private static volatile Ui ui;
    /** 服务启动次数（持久化在 SharedPreferences，每次 onCreate +1） */
    private static int restarts = 0;
    private android.net.wifi.WifiManager.WifiLock wifiLock;
    private android.content.BroadcastReceiver netReceiver;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Runnable selfCheck;
    /**
     * Time the network was first seen down; 0 while it is up.
     */
    private long netDownSince = 0;
    private long startedAt = System.currentTimeMillis(); // 供 /health 上送 uptime

    public static boolean alive() { return instance != null; }
    public static int restarts() { return restarts; }

    /** 静态取健康 JSON；服务未运行时返回 alive=false。 */
    public static String healthStatic() {
        CoreService s = instance;
        return s != null ? s.healthJson() : "{\"alive\":false}";
    }

    /** 体检 JSON：bootId/uptime/restarts/ip/port/httpOk/tracks/pushQueue/dlna 名称/语言 */
    public String healthJson() {
        // Seconds since startedAt, which onCreate resets once setup is done.
        long up = (System.currentTimeMillis() - startedAt) / 1000L;
        // Without a running HTTP server or player the fields report port 0, httpOk false and
        // pushQueue 0 instead of failing.
        return "{\"alive\":true,\"bootId\":\"" + android.os.Build.ID + "\","
                + "\"uptimeSec\":" + up + ",\"restarts\":" + restarts
                + ",\"ip\":\"" + Net.localIp() + "\",\"port\":" + (http == null ? 0 : http.port())
                + ",\"httpOk\":" + (http != null && http.isRunning())
                + ",\"tracks\":" + tracks.size()
                + ",\"pushQueue\":" + (player != null ? player.pushQueueSize() : 0)
                + ",\"dlna\":\"" + Config.dlnaName(this) + "\""
                + ",\"lang\":\"" + Lang.current() + "\",\"sysLang\":\"" + Lang.systemLang() + "\""
                + ",\"langOverride\":\"" + Lang.override(this) + "\"}";
    }

    public static void setUi(Ui u) { ui = u; }
    public static boolean isRunning() { return instance != null; }

    /**
     * Does nothing when the service is not running.
     */
    public static void requestRescan() { if (instance != null) instance.doScan(); }
    public static int port() { return http == null ? 0 : http.port(); }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        Lang.init(this);
        Log.i(TAG, "service onCreate");
        player = new PlayerEngine(this, this);
        playlists = new Playlists(this);

        // 先载缓存：扫描在后台慢慢替换
        int cached = Library.loadCache(this, tracks);
        if (cached > 0) Log.i(TAG, "library cache loaded: " + cached + " tracks");

        // 音量为 0 时设默认 60%
        if (player.volumePercent() == 0) { player.setVolumePercent(60); Log.i(TAG, "default volume set to 60"); }

        // ---- 先起 HTTP，端口被占则依次尝试后续 9 个端口 ----
        int base = Config.webPort(this);
        // Tries base through base+9; with the default 8080 the last try is 8089, and if all fail
        // http stays the last, non-running instance.
        http = new Httpd(this, player, base);
        http.start();
        for (int i = 1; i < 10 && !http.isRunning(); i++) {
            http = new Httpd(this, player, base + i);
            http.start();
        }
        Log.i(TAG, "httpd running=" + http.isRunning() + " port=" + http.port());
        // Wired after the port loop so only the surviving instance gets the track list, playlists
        // and rescan hook.
        http.setTracks(tracks);
        http.setPlaylists(playlists);
        http.setRescanner(new Httpd.Rescanner() {
            @Override public void rescan() { Log.i(TAG, "rescan requested from web"); doScan(); }
        });

        // 拿 WifiLock，息屏后不断网
        acquireWifiLock();

        // ---- 再起 UPnP ----
        upnp = new UpnpServer(this, player, http.port());
        // UPnP is built with the port HTTP actually bound, which may differ from the configured
        // one.
        http.setUpnp(upnp);
        upnp.start();
        Log.i(TAG, "dlna started, ip=" + Net.localIp());

        // ---- 网络切换监听：重连后通知 UPnP ----
        try {
            netReceiver = new android.content.BroadcastReceiver() {
                @Override public void onReceive(android.content.Context context, android.content.Intent intent) {
                    Log.i(TAG, "network changed, ip=" + Net.localIp());
                    acquireWifiLock(); // 重连后续持一次
                    // Runs for every connectivity broadcast, disconnects included; acquireWifiLock
                    // returns early while the lock is still held.
                    if (upnp != null) upnp.onNetworkChanged();
                }
            };
            registerReceiver(netReceiver, new android.content.IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Throwable t) { Log.w(TAG, "register net receiver failed: " + t); }

        // 前台通知
        try { startForeground(1001, buildNotification()); }
        catch (Throwable t) { Log.w(TAG, "startForeground failed: " + t); }

        // 开启扫描
        doScan();

        // 每 30s 自检网络 / http / smb
        selfCheck();

        // Reset here so uptime excludes the setup work above.
        startedAt = System.currentTimeMillis(); // 体检 uptime 从服务启动起算
        installWatchdog();      // AlarmManager 定时心跳守护
        try {                   // 启动次数 +1（持久化，供体检/诊断）
            android.content.SharedPreferences s = getSharedPreferences("solviro", MODE_PRIVATE);
            // Counts service creations across process restarts, in a preferences file separate
            // from Config's; apply writes asynchronously.
            restarts = s.getInt("restarts", 0) + 1;
            s.edit().putInt("restarts", restarts).apply();
            Log.i(TAG, "service started #" + restarts);
        } catch (Throwable ignored) {}
    }

    /** 拿 WiFi 高性能常驻锁（息屏后不省电断网）。已持有则复用。 */
    private void acquireWifiLock() {
        try {
            android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) getSystemService(WIFI_SERVICE);
            if (wm == null) return;
            // Not reference-counted: a single release frees it however many times acquire ran.
            if (wifiLock != null && wifiLock.isHeld()) return;
            wifiLock = wm.createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL_HIGH_PERF, "solviro-dlna");
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
            Log.i(TAG, "wifi lock acquired");
        } catch (Throwable t) { Log.w(TAG, "acquire wifi lock failed: " + t); }
    }

    /** 看门狗：每 10 分钟用 AlarmManager 心跳一次，服务被杀后拉起。 */
    private static final int WD_INTERVAL_MS = 10 * 60 * 1000;
    private void installWatchdog() {
        try {
            android.app.AlarmManager am = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
            // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each
            // time, so re-arming in every onCreate replaces the alarm instead of adding another.
            android.app.PendingIntent pi = android.app.PendingIntent.getBroadcast(
                    this, 42, new android.content.Intent(this, WatchdogReceiver.class),
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC alarms do not wake a sleeping device; the first fires two minutes from now, then
            // every WD_INTERVAL_MS.
            long first = System.currentTimeMillis() + 2 * 60 * 1000L; // 2 分钟后首次
            am.setRepeating(android.app.AlarmManager.RTC, first, WD_INTERVAL_MS, pi);
            Log.i(TAG, "watchdog armed every 10 min");
        } catch (Throwable t) { Log.w(TAG, "arm watchdog failed: " + t); }
    }

    /** http 死了就原地重启（用记录的端口）。 */
    private void checkHttp() {
        try {
            if (http != null && http.isRunning()) return;
            // Reuses the dead instance's port; unlike onCreate it does not try further ports if
            // that one is taken.
            int port = (http == null) ? Config.webPort(this) : http.port();
            Log.w(TAG, "httpd dead -> restart on " + port);
            http = new Httpd(this, player, port);
            http.start();
            // A fresh Httpd has none of the wiring, so tracks, playlists, UPnP and the rescan hook
            // are all set again.
            http.setTracks(tracks); http.setPlaylists(playlists); http.setUpnp(upnp);
            http.setRescanner(new Httpd.Rescanner() {
                @Override public void rescan() { Log.i(TAG, "rescan requested from web"); doScan(); }
            });
            Log.i(TAG, "httpd restarted running=" + http.isRunning());
        } catch (Throwable t) { Log.w(TAG, "httpd restart failed: " + t); }
    }

    // 用户滑掉任务 → START_STICKY 重启 + 重建通知
    @Override public IBinder onBind(Intent i) { return null; }
    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent and
     * flags are unused.
     */
    @Override public int onStartCommand(Intent i, int f, int id) { return START_STICKY; }
    @Override public void onTaskRemoved(Intent rootIntent) {
        // Re-posts the foreground notification after the task is swiped away.
        try { startForeground(1001, buildNotification()); } catch (Throwable ignored) {}
        super.onTaskRemoved(rootIntent);
    }

    /** 周期自检：每 30s 检查网络、http，并保持 SMB 挂载。 */
    private void selfCheck() {
        selfCheck = new Runnable() {
            @Override public void run() {
                checkNetwork();
                checkHttp();
                SmbMount.keepAlive(CoreService.this);
                // Each run schedules the next 30 s later on the main thread; onDestroy ends the
                // loop by clearing the handler's queue.
                main.postDelayed(this, 30_000);
            }
        };
        main.postDelayed(selfCheck, 30_000);
    }

    /** 网络断开超 2 分钟且 WiFi 关着 → 重开 WiFi，等恢复。 */
    private void checkNetwork() {
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            android.net.NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            boolean up = ni != null && ni.isConnected();
            if (up) {
                if (netDownSince != 0) Log.i(TAG, "network back, ip=" + Net.localIp());
                netDownSince = 0; return;
            }
            // The first down tick only records the time; e.g. recorded at t=0, the ticks at 30, 60
            // and 90 s return early and the one at 120 s goes on to the WiFi check.
            if (netDownSince == 0) { netDownSince = System.currentTimeMillis(); Log.w(TAG, "network down, start watchdog"); return; }
            if (System.currentTimeMillis() - netDownSince < 2 * 60 * 1000) return;
            android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) getSystemService(WIFI_SERVICE);
            // If WiFi is on but disconnected nothing is done, and netDownSince keeps its old time,
            // so every later tick reaches this check again.
            if (wm != null && !wm.isWifiEnabled()) {
                Log.w(TAG, "network down >2min & wifi off -> re-enable wifi");
                wm.setWifiEnabled(true);
                netDownSince = System.currentTimeMillis(); // 给重连留时间
            }
        } catch (Throwable ignored) {}
    }

    private Notification buildNotification() {
        Intent i = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("SolviRo")
                .setContentText(Lang.t("控制台 http://", "Console http://") + Net.localIp() + ":" + http.port())
                .setOngoing(true)
                .setContentIntent(pi);
        return b.getNotification();
    }

    @Override public void onDestroy() {
        try { main.removeCallbacksAndMessages(null); } catch (Throwable ignored) {} // 停自检循环
        try { if (netReceiver != null) unregisterReceiver(netReceiver); } catch (Throwable ignored) {}
        try { if (upnp != null) upnp.stop(); } catch (Throwable ignored) {}
        try { if (http != null) http.stop(); } catch (Throwable ignored) {}
        try { if (player != null) player.release(); } catch (Throwable ignored) {}
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Throwable ignored) {}
        // Cleared after the parts are stopped; the static http, player and upnp fields still point
        // at the stopped objects.
        instance = null;
        Log.i(TAG, "service onDestroy");
        super.onDestroy();
    }

    // -------- 扫描（分发给 UI 状态） --------
    private void doScan() {
        // A request during a scan is dropped, not queued.
        if (scanning) { Log.i(TAG, "scan already running, skip"); return; }
        scanning = true; status("开始扫描曲库…");
        new Thread(new Runnable() {
            @Override public void run() {
                // Starts empty, so a thrown scan falls into the keep-previous branch below
                // whenever a library is already loaded.
                List<Track> found = new ArrayList<>();
                try {
                    List<String> roots = Config.localRoots(CoreService.this);
                    Log.i(TAG, "scan roots=" + roots);
                    // Logging only; the results do not change which roots are scanned.
                    for (int i = 0; i < roots.size(); i++) {
                        java.io.File rf = new java.io.File(roots.get(i));
                        Log.i(TAG, "  root " + roots.get(i) + " exists=" + rf.exists()
                                + " dir=" + rf.isDirectory() + " canRead=" + rf.canRead());
                    }
                    found = Library.scan(CoreService.this, new Library.Progress() {
                        @Override public void status(String msg) { CoreService.this.status(msg); }
                    });
                    Log.i(TAG, "scan done, tracks=" + found.size());
                } catch (Throwable t) {
                    Log.e(TAG, "scan failed", t);
                    status("扫描失败：" + t.getClass().getSimpleName());
                }
                synchronized (tracks) {
                    // Example: the cache held 500 tracks and the scan found 0, so the 500 stay and
                    // the cache is not rewritten; with an empty list the empty result is stored
                    // and cached.
                    if (found.size() <= 0 && !tracks.isEmpty()) {
                        // 扫到 0 首多半是源暂时不可达，别清空，保留缓存曲库
                        Log.w(TAG, "scan returned 0 (源暂时不可达?) -> keep previous " + tracks.size());
                    } else {
                        tracks.clear(); tracks.addAll(found);
                        Library.saveCache(CoreService.this, found);
                    }
                }
                // 同步到播放器/HTTP（无论成功失败都同步现有列表）
                if (player != null) player.setQueue(tracks);
                if (http != null) http.setTracks(tracks);
                // Cleared before the final status, so a rescan is accepted as soon as the count is
                // reported.
                scanning = false; status("曲库 " + tracks.size() + " 首");
                notifyLibraryChanged();
            }
        }, "scan").start();
    }

    private void status(final String s) {
        // ui is read on the main thread when the post runs, so a Ui cleared in between receives
        // nothing.
        main.post(new Runnable() { @Override public void run() { if (ui != null) ui.onStatus(s); } });
    }

    private void notifyLibraryChanged() {
        main.post(new Runnable() { @Override public void run() { if (ui != null) ui.onLibraryChanged(); } });
    }

    // -------- PlayerEngine.Listener --------
    @Override public void onTrackChanged(Track t) { publishToSubscribers(); main.post(new Runnable() { @Override public void run() { if (ui != null) ui.onPlayerState(); } }); }
    @Override public void onPlayStateChanged() { publishToSubscribers(); main.post(new Runnable() { @Override public void run() { if (ui != null) ui.onPlayerState(); } }); }
    @Override public void onStatus(String s) { status(s); }

    /** 本地播放状态变化 → 通知 UPnP 订阅方。出错不影响播放主流程。 */
    private void publishToSubscribers() {
        // UPnP errors are swallowed so a failing subscriber cannot interrupt playback.
        try { if (upnp != null) upnp.publishState(); } catch (Throwable ignored) {}
    }

    /**
     * Registered through setUi; all three callbacks run on the main thread.
     */
    public interface Ui {
        void onStatus(String msg);
        void onLibraryChanged();
        void onPlayerState();
    }
}
