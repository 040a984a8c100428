/*
 * Implements a small UPnP MediaRenderer in front of a PlayerEngine. It covers SSDP discovery and
 * announcements on UDP port 1900, the device and service description XML, SOAP control actions,
 * and GENA LastChange event pushes. start() sets the volatile running flag, takes a Wi-Fi
 * multicast lock and launches three threads: ssdpLoop answers M-SEARCH (plus a side thread for a
 * unicast socket), an announcer multicasts ssdp:alive every 60 seconds, and the event thread
 * drains the queue q and NOTIFYs subscribers. deviceXml, scpd, handleSoap, subscribe, renew,
 * unsubscribe and publishState are the public entry points that feed this state. The subs list is
 * guarded by this object's monitor, and stop() clears running, sends ssdp:byebye, closes the
 * multicast socket and interrupts the threads.
 */
package com.solviro.player;

import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tiny hand-rolled UPnP/DLNA MediaRenderer:
 *  - SSDP multicast discovery (UDP 1900)
 *  - Device / service description XML served over HTTP
 *  - SOAP control actions for AVTransport (+ RenderingControl / ConnectionManager basics)
 */
public class UpnpServer {
    /**
     * Log tag shared by every log line in this class.
     */
    private static final String TAG = "SolviRo";
    /**
     * Full service type strings. They are used in SSDP NT/ST matching, USN building, the
     * description XML and the subscription-less SOAP responses, so the three must stay identical
     * across those places.
     */
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String CMS = "urn:schemas-upnp-org:service:ConnectionManager:1";
    private static final String RCS = "urn:schemas-upnp-org:service:RenderingControl:1";

    /**
     * Matches a quoted SOAPACTION value of the form "serviceType#Action". Group 1 is the service
     * type and group 2 the action name; only group 2 is used.
     */
    private static final Pattern P_SOAPACTION = Pattern.compile("\"([^\"]+)#([^\"]+)\"");

    /** One GENA subscription (control points subscribe to learn about state). */
    private static class Sub {
        /**
         * Subscription id handed back to the subscriber and sent in every NOTIFY's SID header. It
         * is minted as "uuid:" plus a random UUID.
         */
        String sid;
        String service;                 // AVTransport | RenderingControl
        String callback;                // http://host:port/path
        /**
         * Value sent in the SEQ header. Starts at 1 and is post-incremented on every send attempt,
         * including failed ones, so a failed NOTIFY still consumes a number.
         */
        long seq = 1;
        int timeoutSec = 1800;          // 默认 1800s (30 min)
        long expiresAt;                 // ms
        String lastBody;                // last successfully-sent LastChange
        int fails;                      // consecutive notify failures
    }
    /** A pending state-change event waiting to be pushed. */
    private static class Evt {
        /**
         * Service name, either "AVTransport" or "RenderingControl". The event thread compares it
         * with Sub.service to route the body, and uses it to coalesce queued events.
         */
        final String service;
        /**
         * Complete propertyset XML ready to be used as the NOTIFY body.
         */
        final String body;
        Evt(String s, String b) { service = s; body = b; }
    }

    /**
     * Application context, used for the Android ID, the Wi-Fi service and Config.dlnaName.
     */
    private final android.content.Context ctx;
    private final PlayerEngine player;
    private final int port;
    /**
     * Full "uuid:..." string used as UDN, USN prefix and SSDP NT. Fixed per device by the
     * constructor.
     */
    private final String uuid;
    /**
     * Published by ssdpLoop once bound. replySearch sends through it, and onNetworkChanged and
     * stop close it to unblock receive(). It is null between a close and the next bind, during
     * which search replies are dropped.
     */
    private MulticastSocket ssdp;   // multicast socket (receives M-SEARCH + sends replies)
    private MulticastSocket ssdpUni; // unicast socket (receives unicast M-SEARCH)
    /**
     * Shared stop signal read by the SSDP, unicast, announcer and event loops on other threads. It
     * is volatile so those loops see the change without locking.
     */
    private volatile boolean running;
    private Thread ssdpThread;
    private Thread notifyThread;
    private Thread eventThread;
    private WifiManager.MulticastLock multicastLock; // keep SSDP receive working

    // GENA subscription registry (one per SUBSCRIBE). Bumped by SUBSCRIBE/UNSUBSCRIBE,
    // consumed by the background event-push thread.
    private final java.util.List<Sub> subs = new java.util.ArrayList<Sub>();
    /**
     * Unbounded queue between producers (subscribe, publishState) and the gena-events consumer
     * thread. offer never blocks or rejects, so producers cannot stall on a slow subscriber.
     */
    private final java.util.concurrent.LinkedBlockingQueue<Evt> q =
            new java.util.concurrent.LinkedBlockingQueue<Evt>();


    /**
     * GENA SUBSCRIBE handler. Returns the newly minted SID; when the registry
     * is full the oldest subscription is dropped. New subscriptions are primed
     * with one event so the subscriber gets a current state snapshot.
     */
    public synchronized String subscribe(String service, String callback, int timeoutSec) {
        // Expire stale entries first so that dead subscriptions do not count toward the cap of 16.
        pruneLocked();
        // Entries are appended at the end, so index 0 is the oldest surviving subscription. The
        // 17th subscriber evicts the 1st.
        if (subs.size() >= 16) {
            // Simple back-pressure: drop the oldest 1 to make room
            subs.remove(0);
        }
        Sub s = new Sub();
        s.sid = "uuid:" + UUID.randomUUID().toString();
        s.service = service;
        s.callback = callback;
        // Clamp the requested timeout to 1..1800 seconds; zero or negative means the default.
        // Examples: 300 stays 300, 3600 becomes 1800, -1 becomes 1800.
        s.timeoutSec = timeoutSec > 0 ? Math.min(timeoutSec, 1800) : 1800;
        // Absolute expiry in milliseconds. The multiplication is done in long, so 1800*1000 cannot
        // overflow int arithmetic. With 300 seconds, expiry is now + 300000 ms.
        s.expiresAt = System.currentTimeMillis() + s.timeoutSec * 1000L;
        subs.add(s);
        Log.i(TAG, "GENA subscribe " + service + " -> " + callback);
        // Queue an initial snapshot so the new subscriber receives state without waiting for a
        // change. Existing subscribers of the same service get it too, unless their lastBody
        // already equals it, in which case the dedupe in the event thread skips them.
        try {
            if ("AVTransport".equals(service)) q.offer(new Evt("AVTransport", avtEvent()));
            else q.offer(new Evt("RenderingControl", rcsEvent()));
        } catch (Throwable e) { Log.w(TAG, "init event failed: " + e); }
        return s.sid;
    }

    /** GENA SUBSCRIBE renew (header SID present). */
    public synchronized String renew(String sid, int timeoutSec) {
        // Prune first so a renew that arrives after expiry finds nothing and returns null instead
        // of reviving a dead entry.
        pruneLocked();
        for (int i = 0; i < subs.size(); i++) {
            Sub s = subs.get(i);
            // SID is compared ignoring case here.
            if (s.sid.equalsIgnoreCase(sid)) {
                // A non-positive requested timeout keeps the previously granted one rather than
                // resetting to 1800.
                if (timeoutSec > 0) s.timeoutSec = Math.min(timeoutSec, 1800);
                s.expiresAt = System.currentTimeMillis() + s.timeoutSec * 1000L;
                // Clearing fails gives a renewing subscriber a fresh three-strike budget in the
                // event thread.
                s.fails = 0;
                Log.i(TAG, "GENA renew " + sid + " (" + s.timeoutSec + "s)");
                return s.sid;
            }
        }
        // Null signals an unknown or expired SID to the caller.
        return null;
    }

    /**
     * Removes subscriptions whose expiry has passed. The caller must hold this object's monitor;
     * it is only invoked from synchronized methods or a synchronized(UpnpServer.this) block.
     * Iterating from the end keeps indices of not-yet-visited entries valid after a remove. An
     * expiresAt of zero or less is treated as never expiring.
     */
    private void pruneLocked() {
        long now = System.currentTimeMillis();
        for (int i = subs.size() - 1; i >= 0; i--) {
            Sub s = subs.get(i);
            if (s.expiresAt > 0 && s.expiresAt < now) {
                Log.i(TAG, "GENA expire " + s.sid);
                subs.remove(i);
            }
        }
    }


    /**
     * Removes the first subscription whose SID matches exactly (case-sensitive) and reports
     * whether one was found.
     */
    public synchronized boolean unsubscribe(String sid) {
        for (int i = 0; i < subs.size(); i++) {
            if (subs.get(i).sid.equals(sid)) { subs.remove(i); return true; }
        }
        return false;
    }

    /** Called whenever local state changes. Cheap no-op when there are no subscribers. */
    public void publishState() {
        // With no subscribers, neither propertyset is built. The AVTransport event is queued
        // before the RenderingControl one, so the queue alternates services.
        if (subs.isEmpty()) return;
        try {
            q.offer(new Evt("AVTransport", avtEvent()));
            q.offer(new Evt("RenderingControl", rcsEvent()));
        } catch (Throwable e) { Log.w(TAG, "publishState failed: " + e); }
    }

    /** Start the background thread that pulls events off the queue and NOTIFYs subscribers. */
    private void startEventThread() {
        // Consumer loop: take one event, wait 120 ms, fold in following events of the same
        // service, then push to each matching subscriber. Interruption during take or sleep ends
        // the thread, which is how stop() shuts it down.
        Thread t = eventThread = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    Evt ev;
                    try {
                        // Blocks until an event is available. The 120 ms pause that follows lets
                        // bursts pile up so they can be merged.
                        ev = q.take();
                        // Drain & coalesce same-service events that arrived close together
                        Thread.sleep(120);
                    } catch (InterruptedException e) { break; }
                    // Only consecutive events of the same service are merged, keeping the newest.
                    // For example, with queue [AVT1, AVT2, RCS1], AVT1 is replaced by AVT2 and
                    // RCS1 stays queued. With [AVT1, RCS1, AVT2], which publishState produces,
                    // nothing merges because the head after AVT1 is RCS1.
                    while (true) {
                        Evt next = q.peek();
                        if (next == null || !next.service.equals(ev.service)) break;
                        ev = q.poll();
                    }
                    java.util.List<Sub> snapshot;
                    // Copy under the lock so that network sends happen without holding the
                    // monitor. subscribe and renew are not blocked by a slow callback.
                    synchronized (UpnpServer.this) {
                        pruneLocked();
                        snapshot = new java.util.ArrayList<Sub>(subs);
                    }
                    for (int i = 0; i < snapshot.size(); i++) {
                        Sub s = snapshot.get(i);
                        if (!s.service.equals(ev.service)) continue;
                        // Skip subscribers that already received exactly this body. lastBody only
                        // changes on success, so a failed body is retried when it is next queued.
                        if (ev.body.equals(s.lastBody)) continue; // soft dedupe
                        if (send(s, ev.body)) {
                            s.lastBody = ev.body; s.fails = 0;
                        } else {
                            s.fails++;
                            // After three consecutive failures the subscriber is removed from the
                            // live list. Removal is by object identity, which still works although
                            // the loop iterates a snapshot.
                            if (s.fails >= 3) {
                                Log.w(TAG, "GENA drop dead subscriber " + s.callback);
                                synchronized (UpnpServer.this) { subs.remove(s); }
                            }
                        }
                    }
                }
            }
        }, "gena-events");
        t.start();
    }

    /** Send one NOTIFY. Returns true on HTTP 2xx. */
    private boolean send(Sub s, String body) {
        // Builds the GENA NOTIFY headers and posts the body to the subscriber's callback URL. Any
        // exception, a null response or a non-2xx code counts as failure for the three-strike rule
        // in the event thread.
        try {
            java.util.Map<String,String> h = new java.util.HashMap<String,String>();
            h.put("Content-Type", "text/xml; charset=\"utf-8\"");
            h.put("NT", "upnp:event");
            h.put("NTS", "upnp:propchange");
            h.put("SID", s.sid);
            // The sequence number is taken and advanced before the request, so it increases even
            // when delivery fails.
            h.put("SEQ", String.valueOf(s.seq++));
            Net.Resp r = Net.rawHttp("NOTIFY", s.callback, h, body, 900);
            return r != null && r.code >= 200 && r.code < 300;
        } catch (Throwable t) { return false; }
    }

    // Unused.
    @SuppressWarnings("unused")
    private void push(Sub s) {
        try {
            String body = "AVTransport".equals(s.service) ? avtEvent() : rcsEvent();
            java.util.Map<String,String> h = new java.util.HashMap<String,String>();
            h.put("Content-Type", "text/xml; charset=\"utf-8\"");
            h.put("NT", "upnp:event");
            h.put("NTS", "upnp:propchange");
            h.put("SID", s.sid);
            h.put("SEQ", String.valueOf(s.seq++));
            Net.rawHttp("NOTIFY", s.callback, h, body, 4000);
        } catch (Throwable ignore) { }
    }

    /** AVTransport LastChange propertyset. */
    private String avtEvent() {
        // Builds the AVTransport LastChange event for instance 0 from live player state: transport
        // state, current track URI, and duration as H:MM:SS. The URI is escaped here, and the
        // whole event is escaped again by propertyset.
        StringBuilder sb = new StringBuilder();
        sb.append("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\">");
        sb.append("<InstanceID val=\"0\">");
        sb.append("<TransportState val=\"").append(transportState()).append("\"/>");
        sb.append("<TransportStatus val=\"OK\"/>");
        // The same URI fills both CurrentTrackURI and AVTransportURI. An empty string when nothing
        // is loaded.
        String uri = currentUri();
        sb.append("<CurrentTrackURI val=\"").append(esc(uri)).append("\"/>");
        sb.append("<CurrentTrackDuration val=\"").append(fmt(player.durationMs())).append("\"/>");
        sb.append("<CurrentTrackMetaData val=\"\"/>");
        sb.append("<AVTransportURI val=\"").append(esc(uri)).append("\"/>");
        sb.append("</InstanceID></Event>");
        return propertyset(sb.toString());
    }

    /** RenderingControl LastChange propertyset. */
    private String rcsEvent() {
        // RenderingControl LastChange for instance 0. Volume comes from the player; Mute is always
        // reported as 0.
        StringBuilder sb = new StringBuilder();
        sb.append("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\">");
        sb.append("<InstanceID val=\"0\">");
        sb.append("<Volume channel=\"Master\" val=\"").append(player.volumePercent()).append("\"/>");
        sb.append("<Mute channel=\"Master\" val=\"0\"/>");
        sb.append("<PresetNameList val=\"FactoryDefaults\"/>");
        sb.append("</InstanceID></Event>");
        return propertyset(sb.toString());
    }

    /**
     * Wraps an Event document as the text content of LastChange. Escaping turns markup into
     * character data, e.g. <Event becomes &lt;Event, and an already-escaped &amp; in a URI becomes
     * &amp;amp;. The ampersand is replaced first so the entities added afterwards are not escaped
     * again.
     */
    private static String propertyset(String lastChangeXml) {
        String escaped = lastChangeXml
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><LastChange>");
        sb.append(escaped);
        sb.append("</LastChange></e:property></e:propertyset>");
        return sb.toString();
    }

    public String uuid() { return uuid; }

    /**
     * Derives a fixed UUID from the Android ID so the renderer keeps one identity across restarts.
     * Example: the ID "a1b2c3d4e5f6a7b8" yields node part "a1b2c3d4e5f6".
     */
    public UpnpServer(android.content.Context ctx, PlayerEngine player, int httpPort) {
        // Holds the application context, whose lifetime matches the process rather than whichever
        // component created this server.
        this.ctx = ctx.getApplicationContext();
        this.player = player;
        this.port = httpPort;
        // Derive a stable per-device UUID from Android ID
        String aid = null;
        // Any failure reading the ID leaves aid null, which the next step replaces with the
        // fallback.
        try {
            aid = android.provider.Settings.Secure.getString(this.ctx.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
        } catch (Throwable ignore) { }
        // An ID that is null or shorter than 8 characters is replaced by a fixed fallback before
        // filtering.
        if (aid == null || aid.length() < 8) aid = "lemusic00000000";
        // Strictly hex, fixed length: 12 hex chars for the node part
        aid = aid.replaceAll("[^0-9a-fA-F]", "");
        // Keep only hex digits, then force exactly 12. Example: "abc-1234" filters to "abc1234" (7
        // chars) and is padded with five zeros to "abc123400000". A longer value is truncated to
        // its first 12 digits.
        if (aid.length() < 12) aid = aid + "0000000000000000".substring(0, 12 - aid.length());
        else aid = aid.substring(0, 12);
        // The prefix is constant, so only the last 12 hex digits differ between devices.
        this.uuid = "uuid:4c65626f-7800-11e6-8000-" + aid;
    }

    /**
     * Idempotent while running. Calling start twice does not spawn a second set of threads.
     */
    public void start() {
        if (running) return;
        running = true;
        // Acquire multicast lock so SSDP receive works
        try {
            // A non-reference-counted lock means a single release() in stop frees it no matter how
            // often acquire ran. Without the lock the Wi-Fi driver may filter incoming multicast,
            // and M-SEARCH would not arrive.
            android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager)
                    ctx.getSystemService(android.content.Context.WIFI_SERVICE);
            if (wm != null) {
                multicastLock = wm.createMulticastLock("solviro-ssdp");
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
                Log.i(TAG, "multicast lock acquired");
            }
        } catch (Throwable e) { Log.w(TAG, "multicast lock failed: " + e); }

        // SSDP listener (answers M-SEARCH)
        if (ssdpThread == null || !ssdpThread.isAlive()) {
            // Only started when no live SSDP thread exists, so a restart after stop does not stack
            // receivers.
            ssdpThread = new Thread(new Runnable() { public void run() { ssdpLoop(); } }, "ssdp");
            ssdpThread.start();
        }
        // SSDP NOTIFY announcer (announces presence every 60s)
        notifyThread = new Thread(new Runnable() { public void run() {
            // Sends one round of ssdp:alive immediately, then every 60 seconds. That is well under
            // the 1800-second max-age advertised, so control points keep the entry cached.
            while (running) {
                sendNotify(true);
                try { Thread.sleep(60000); } catch (InterruptedException e) { break; }
            }
        } }, "ssdp-notify");
        notifyThread.start();
        // Start the GENA event-push thread (waits on q, pushes LastChange NOTIFYs).
        startEventThread();
    }

    /** Re-bind SSDP sockets and re-emit NOTIFY after a Wi-Fi switch. */
    public void onNetworkChanged() {
        // Does nothing unless started; a stopped server has no sockets to rebind.
        if (!running) return;
        Log.i(TAG, "network changed -> rebind ssdp");
        // Close old socket to break out of blocked receive
        MulticastSocket oldMulti = ssdp;
        // Cleared before closing so replySearch stops using the old socket while the new loop
        // binds.
        ssdp = null;
        // Closing makes the blocked receive() throw. The old loop sees a closed socket and breaks,
        // and its finally also closes the unicast socket.
        if (oldMulti != null) { try { oldMulti.close(); } catch (Throwable ignore) { } }
        if (ssdpThread != null) {
            // Waits up to 500 ms for the old loop to finish its cleanup before the new one binds
            // port 1900 again.
            try { ssdpThread.interrupt(); ssdpThread.join(500); } catch (Throwable ignore) { }
        }
        ssdpThread = new Thread(new Runnable() { public void run() { ssdpLoop(); } }, "ssdp");
        ssdpThread.start();
        // Announce at once on the new network instead of waiting up to 60 seconds for the periodic
        // announcer.
        notifyNow();
    }

    /** Fire one immediate round of NOTIFY messages (for freshly connected clients). */
    public void notifyNow() {
        // Runs on its own short-lived thread so callers never block on socket work.
        new Thread(new Runnable() { public void run() { sendNotify(true); } }, "ssdp-notify-now").start();
    }

    /**
     * Clears running first so every loop exits on its next check. Then it announces byebye, closes
     * the multicast socket to break ssdpLoop out of receive(), interrupts the sleeping and blocked
     * threads, and releases the multicast lock.
     */
    public void stop() {
        running = false;
        try { sendNotify(false); } catch (Throwable ignore) { }
        if (ssdp != null) { try { ssdp.close(); } catch (Throwable ignore) { } ssdp = null; }
        if (ssdpThread != null) ssdpThread.interrupt();
        if (notifyThread != null) notifyThread.interrupt();
        if (eventThread != null) eventThread.interrupt();
        try { if (multicastLock != null) multicastLock.release(); } catch (Throwable ignore) { }
    }

    /**
     * Binds the SSDP sockets, joins the multicast group and answers M-SEARCH until running is
     * cleared or the socket is closed. Any unexpected failure, such as port 1900 being
     * unavailable, clears running, which also stops the announcer and event loops.
     */
    private void ssdpLoop() {
        MulticastSocket m = null;
        try {
            InetAddress group = InetAddress.getByName("239.255.255.250");
            String ip = Net.localIp();
            // Bind the multicast socket on 1900.
            m = new MulticastSocket(null);
            // Address reuse must be set before binding, which is why the socket is created
            // unbound. It lets other SSDP listeners on the device share port 1900.
            m.setReuseAddress(true);
            m.bind(new InetSocketAddress(1900));
            // Limits multicast replies and announcements sent through this socket to 4 router
            // hops.
            m.setTimeToLive(4);
            // Publishes the bound socket so replySearch can send unicast replies through it.
            ssdp = m;

            // Also bind a unicast UDP socket to our LAN address on the SSDP port,
            // so M-SEARCH sent directly to <ourIP>:1900 is received too.
            MulticastSocket u = null;
            try {
                // The unicast socket is only attempted when a LAN address is known. A bind failure
                // is logged and discovery continues with multicast only.
                if (ip != null && ip.length() > 0) {
                    u = new MulticastSocket(null);
                    u.setReuseAddress(true);
                    u.bind(new InetSocketAddress(InetAddress.getByName(ip), 1900));
                }
            } catch (Throwable e) {
                Log.w(TAG, "ssdp unicast socket bind failed: " + e);
            }
            ssdpUni = u;
            Log.i(TAG, "ssdp bound 0.0.0.0:1900 + " + (u == null ? "(no unicast)" : ip + ":1900"));
            // Joining on the interface that owns the LAN IP pins membership to that network.
            // Without a match, the platform's default interface is used.
            NetworkInterface iface = interfaceOf(ip);
            // A failed join is logged but not fatal; the loop still serves unicast M-SEARCH.
            try {
                if (iface != null) {
                    m.joinGroup(new InetSocketAddress(group, 1900), iface);
                } else {
                    m.joinGroup(group);
                }
                Log.i(TAG, "ssdp joined 239.255.255.250 via " + (iface == null ? "default" : iface.getName()));
            } catch (Throwable t) {
                Log.e(TAG, "ssdp joinGroup failed", t);
            }

            // Spawn a thread to read unicast M-SEARCH on `u` and reply.
            if (u != null) {
                final MulticastSocket uFinal = u;
                // Separate receiver for M-SEARCH sent straight to ourIP:1900. Replies still go out
                // through the multicast socket via replySearch.
                new Thread(new Runnable() { public void run() {
                    byte[] ub = new byte[2048];
                    while (running) {
                        try {
                            DatagramPacket up = new DatagramPacket(ub, ub.length);
                            uFinal.receive(up);
                            String s = new String(up.getData(), 0, up.getLength());
                            handleSearch(s, up);
                        } catch (Throwable t) {
                            // Errors while the socket is still open and running are skipped. A
                            // closed socket or a cleared flag ends the thread.
                            if (running && !uFinal.isClosed()) continue;
                            break;
                        }
                    }
                } }, "ssdp-uni").start();
            }

            // One receive buffer is reused. Each packet is copied into a String before the next
            // receive, so reuse is harmless. Datagrams longer than 2048 bytes are truncated.
            byte[] buf = new byte[2048];
            while (running) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try { m.receive(p); }
                catch (Throwable t) {
                    // Same rule as the unicast thread. Closing from onNetworkChanged or stop lands
                    // here with isClosed true and leaves the loop.
                    if (running && !m.isClosed()) continue;
                    break;
                }
                // Decoded with the platform default charset. Only ASCII header lines are inspected
                // afterwards.
                String s = new String(p.getData(), 0, p.getLength());
                handleSearch(s, p);
            }
        } catch (Throwable t) {
            Log.e(TAG, "ssdp loop died", t);
            running = false;
        } finally {
            // Close the multicast socket and the unicast side-channel socket
            // so their receive()s unblock and the threads exit.
            if (m != null) { try { m.close(); } catch (Throwable ignore) { } }
            // Takes ownership of the unicast socket so its receive() unblocks and the ssdp-uni
            // thread exits along with this loop.
            MulticastSocket uFinal = ssdpUni; ssdpUni = null;
            if (uFinal != null) { try { uFinal.close(); } catch (Throwable ignore) { } }
        }
    }

    private void handleSearch(String raw, DatagramPacket p) {
        try {
            // Only M-SEARCH requests are handled, matched case-insensitively on the start line.
            // NOTIFY announcements from other devices are ignored.
            String u = raw.toUpperCase();
            if (!u.startsWith("M-SEARCH")) return;
            String st = header(raw, "ST");
            // A missing ST is treated as ssdp:all, so a bare search still gets an answer.
            if (st == null) st = "ssdp:all";
            ssdpSeenCount++;
            // Log MediaRenderer probes and every 40th M-SEARCH.
            if (st.contains("MediaRenderer") || (ssdpSeenCount % 40) == 0) {
                // Logs MediaRenderer searches and otherwise only every 40th search, to keep the
                // log small on busy networks.
                Log.i(TAG, "ssdp M-SEARCH #" + ssdpSeenCount + " from "
                        + p.getAddress().getHostAddress() + ":" + p.getPort()
                        + " st=" + st);
            }
            // Substring matching means the full device type
            // "urn:schemas-upnp-org:device:MediaRenderer:1" matches, as do the three service
            // types, this UUID, root-device and ssdp:all searches. Any other ST is silently
            // ignored.
            if (st.contains("MediaRenderer") || st.contains("ssdp:all") ||
                st.contains("upnp:rootdevice") || st.contains(uuid) ||
                st.contains(AVT) || st.contains(RCS) || st.contains(CMS)) {
                replySearch(p.getAddress(), p.getPort(), st);
            }
        } catch (Throwable ignore) { }
    }
    private int ssdpSeenCount = 0;

    private void replySearch(InetAddress dst, int dstPort, String st) {
        // LOCATION is rebuilt from the current LAN IP at reply time, so it follows address
        // changes.
        String ip = Net.localIp();
        String loc = "http://" + ip + ":" + port + "/dmr/desc.xml";
        // USN is the bare UUID for ssdp:all, root-device or exact-UUID searches. Otherwise "::"
        // plus the ST is appended. Example: ST "urn:schemas-upnp-org:service:AVTransport:1" gives
        // USN uuid:…::urn:schemas-upnp-org:service:AVTransport:1.
        String usn = uuid + ((st.contains("ssdp:all") || st.startsWith("upnp:rootdevice") || st.equals(uuid)) ? "" : "::" + st);
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 200 OK\r\n")
          .append("CACHE-CONTROL: max-age=1800\r\n")
          .append("EXT:\r\n")
          .append("LOCATION: ").append(loc).append("\r\n")
          .append("SERVER: Linux/3.0 UPnP/1.0 SolviRo/2.0\r\n")
          .append("ST: ").append(st).append("\r\n")
          .append("USN: ").append(usn).append("\r\n")
          .append("\r\n");
        // The reply echoes the ST as received, including ssdp:all, and is sent unicast to the
        // searcher's address and port.
        try {
            byte[] data = sb.toString().getBytes("UTF-8");
            DatagramPacket dp = new DatagramPacket(data, data.length, dst, dstPort);
            // M-SEARCH reply is unicast back to the sender via the
            // 0.0.0.0:1900 multicast socket.
            MulticastSocket s = ssdp;
            // While the multicast socket is closed or being rebound, the reply is dropped rather
            // than queued.
            if (s != null) s.send(dp);
        } catch (Throwable ignore) { }
    }

    /**
     * Sends one announcement per advertised NT: root device, device UUID and the three services.
     * alive=true produces ssdp:alive with CACHE-CONTROL, LOCATION and SERVER; false produces
     * ssdp:byebye carrying only NT, NTS and USN.
     */
    private void sendNotify(boolean alive) {
        try {
            InetAddress group = InetAddress.getByName("239.255.255.250");
            String[] nts = {
                "upnp:rootdevice",
                uuid,
                AVT,
                RCS,
                CMS
            };
            for (int i = 0; i < nts.length; i++) {
                String nt = nts[i];
                // USN per NT: root device gives uuid::upnp:rootdevice, the UUID alone gives the
                // UUID, and a service type gives uuid::type.
                String usn = "upnp:rootdevice".equals(nt) ? (uuid + "::upnp:rootdevice")
                        : (nt.equals(uuid) ? uuid : uuid + "::" + nt);
                StringBuilder sb = new StringBuilder();
                sb.append("NOTIFY * HTTP/1.1\r\n");
                sb.append("HOST: 239.255.255.250:1900\r\n");
                if (alive) {
                    sb.append("CACHE-CONTROL: max-age=1800\r\n");
                }
                sb.append("NT: ").append(nt).append("\r\n");
                sb.append("NTS: ").append(alive ? "ssdp:alive" : "ssdp:byebye").append("\r\n");
                sb.append("USN: ").append(usn).append("\r\n");
                if (alive) {
                    sb.append("LOCATION: http://").append(Net.localIp()).append(":").append(port).append("/dmr/desc.xml\r\n");
                    sb.append("SERVER: Linux/3.0 UPnP/1.0 SolviRo/2.0\r\n");
                }
                sb.append("\r\n");
                byte[] data = sb.toString().getBytes("UTF-8");
                // Use a fresh multicast-enabled socket for every message
                // instead of the receive socket.
                MulticastSocket s = new MulticastSocket();
                s.setTimeToLive(4);
                try { s.setBroadcast(true); } catch (Throwable ignore) { }
                DatagramPacket dp = new DatagramPacket(data, data.length, group, 1900);
                // If the multicast send fails, the socket is closed and the error propagates to
                // the outer catch. That ends the whole round, so later NTs are not announced.
                try { s.send(dp); } catch (Throwable t) { s.close(); throw t; }
                // Also send to the broadcast address of every active interface.
                try {
                    // Each message is also sent to every interface broadcast address on port 1900.
                    // Failures per address are ignored. Each round therefore sends 5 × (1 + number
                    // of broadcast addresses) datagrams.
                    java.util.List<InetAddress> bcasts = broadcastAddresses();
                    for (int b = 0; b < bcasts.size(); b++) {
                        try {
                            DatagramPacket bp = new DatagramPacket(data, data.length,
                                    bcasts.get(b), 1900);
                            s.send(bp);
                        } catch (Throwable ignore) { }
                    }
                } catch (Throwable ignore) { }
                s.close();
            }
        } catch (Throwable ignore) { }
    }

    /** Find the NetworkInterface hosting our current LAN IP (for stable join). */
    private static NetworkInterface interfaceOf(String ip) {
        if (ip == null) return null;
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e != null && e.hasMoreElements()) {
                NetworkInterface ni = e.nextElement();
                Enumeration<InetAddress> ia = ni.getInetAddresses();
                while (ia.hasMoreElements()) {
                    if (ip.equals(ia.nextElement().getHostAddress())) return ni;
                }
            }
        } catch (Throwable ignore) { }
        return null;
    }

    /** Collect broadcast addresses of all active non-loopback interfaces. */
    private static java.util.List<InetAddress> broadcastAddresses() {
        java.util.List<InetAddress> out = new java.util.ArrayList<InetAddress>();
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e != null && e.hasMoreElements()) {
                NetworkInterface ni = e.nextElement();
                // Interfaces that are down and loopback interfaces are skipped.
                if (!ni.isUp() || ni.isLoopback()) continue;
                java.util.List<InterfaceAddress> as = ni.getInterfaceAddresses();
                if (as == null) continue;
                for (int i = 0; i < as.size(); i++) {
                    InterfaceAddress a = as.get(i);
                    // IPv6 addresses have no broadcast address and return null here, so only IPv4
                    // broadcasts are collected. Duplicates across interfaces are kept once.
                    InetAddress b = a.getBroadcast();
                    if (b != null && !out.contains(b)) out.add(b);
                }
            }
        } catch (Throwable ignore) { }
        return out;
    }

    private static String header(String raw, String key) {
        String[] lines = raw.split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            if (c > 0 && lines[i].substring(0, c).trim().equalsIgnoreCase(key))
                return lines[i].substring(c+1).trim();
        }
        return null;
    }

    // ---- Description XML ----
    private String baseUrl() {
        // Base URL under /dmr on the current LAN IP and the HTTP port.
        return "http://" + Net.localIp() + ":" + port + "/dmr";
    }

    public String deviceXml() {
        // The friendly name carries IP and port, so several instances on one network show up as
        // distinct entries.
        String name = Config.dlnaName(ctx) + " · " + Net.localIp() + ":" + port;
        String base = baseUrl();
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\"?>");
        sb.append("<root xmlns=\"urn:schemas-upnp-org:device-1-0\">");
        sb.append("<specVersion><major>1</major><minor>0</minor></specVersion>");
        sb.append("<device>");
        sb.append("<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>");
        sb.append("<friendlyName>").append(esc(name)).append("</friendlyName>");
        sb.append("<manufacturer>SolviRo</manufacturer>");
        sb.append("<manufacturerURL>http://player.example/</manufacturerURL>");
        sb.append("<modelDescription>LeTV C1S Music Renderer</modelDescription>");
        sb.append("<modelName>SolviRo</modelName>");
        sb.append("<modelNumber>2.0</modelNumber>");
        // UDN must equal the UUID used in SSDP USNs so control points can tie announcements to
        // this description.
        sb.append("<UDN>").append(uuid).append("</UDN>");
        sb.append("<dlna:X_DLNADOC xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\">DMR-1.50</dlna:X_DLNADOC>");
        sb.append("<serviceList>");
        // Lists the three services. The id passed here becomes the path suffix of the control,
        // event and SCPD URLs, and is the same id that scpd() and handleSoap() switch on.
        sb.append(svc(AVT, "AVTransport", base));
        sb.append(svc(RCS, "RenderingControl", base));
        sb.append(svc(CMS, "ConnectionManager", base));
        sb.append("</serviceList>");
        sb.append("</device></root>");
        return sb.toString();
    }

    /**
     * Builds one service entry with absolute paths under /dmr, derived from the id. The base
     * argument does not appear in the output.
     */
    private static String svc(String type, String id, String base) {
        return "<service>"
            + "<serviceType>"+type+"</serviceType>"
            + "<serviceId>urn:upnp-org:serviceId:"+id+"</serviceId>"
            + "<controlURL>/dmr/control/"+id+"</controlURL>"
            + "<eventSubURL>/dmr/event/"+id+"</eventSubURL>"
            + "<SCPDURL>/dmr/"+id+".xml</SCPDURL>"
            + "</service>";
    }

    // ---- SCPD ----
    public static String scpd(String serviceId) {
        // AVTransport and RenderingControl map to their documents. Any other id, including null,
        // yields the ConnectionManager document.
        if ("AVTransport".equals(serviceId)) return SCPD_AVT;
        if ("RenderingControl".equals(serviceId)) return SCPD_RCS;
        return SCPD_CMS;
    }

    // ---- SOAP handling ----
    public String handleSoap(String serviceId, String soapAction, String body) {
        String action = null;
        // Example: the header "\"urn:schemas-upnp-org:service:AVTransport:1#Play\"" yields action
        // "Play". An unquoted or missing header does not match, and the body fallback below is
        // tried.
        Matcher m = P_SOAPACTION.matcher(soapAction == null ? "" : soapAction);
        if (m.find()) action = m.group(2);
        if (action != null)
            Log.i(TAG, "SOAP " + serviceId + "#" + action);
        if (action == null) {
            // try <u:NAME
            int i = body.indexOf("<u:");
            // Takes the element name after the first "<u:", ending at '>' or at an earlier space.
            // Example: <u:Pause xmlns:u="…"> gives "Pause". Bodies using a prefix other than u:
            // find nothing and fault.
            if (i >= 0) {
                int end = body.indexOf('>', i);
                int sp = body.indexOf(' ', i);
                if (sp > 0 && sp < end) end = sp;
                if (end > i) action = body.substring(i+3, end).trim();
            }
        }
        if (action == null) return fault(401, "Invalid Action");

        // A CurrentURI in any request, not only SetAVTransportURI, becomes the pending URI,
        // unescaped.
        String uri = arg(body, "CurrentURI");
        if (uri != null) lastUri = pendingUri = WebDav.unescape(uri);
        String relTarget = arg(body, "Target");
        String desiredVol = arg(body, "DesiredVolume");
        // Echoed in responses, defaulting to "0" when the request omits it.
        String instanceId = arg(body, "InstanceID"); if (instanceId == null) instanceId = "0";

        // AVTransport
        if ("AVTransport".equals(serviceId)) {
            if ("Play".equals(action)) {
                // pendingHandled is true only right after SetAVTransportURI has already handed the
                // URI to pushNow. That first Play just resumes, and the flag is consumed so later
                // Plays re-evaluate.
                boolean freshSet = pendingHandled;
                pendingHandled = false;
                // A pending URI differs from what the player reports as current, for example after
                // Stop, so it is started with playUrl. Otherwise the current track is resumed.
                // Trace: SetAVTransportURI(u) then Play resumes; Stop then Play with u not current
                // starts u again.
                if (!freshSet && pendingUri != null && !pendingUri.equals(currentUri())) {
                    // A pending URI that is not yet playing: start it directly instead of resuming.
                    String title = pendingTitle;
                    String md = arg(body, "CurrentURIMetaData");
                    if (md != null) {
                        String mdText = WebDav.unescape(md);
                        int s = mdText.indexOf("<dc:title>");
                        if (s >= 0) {
                            int e = mdText.indexOf("</dc:title>", s);
                            // The offset 10 is the length of "<dc:title>". Metadata arrives
                            // escaped inside SOAP, so it is unescaped once to expose the tags and
                            // once more for entities inside the title.
                            if (e > s) title = WebDav.unescape(mdText.substring(s+10, e));
                        }
                    }
                    player.playUrl(title, pendingUri);
                } else {
                    player.resume();
                }
                return avtResp("Play", instanceId);
            }
            if ("Pause".equals(action)) { player.pause(); return avtResp("Pause", instanceId); }
            // Stop clears pendingHandled so the next Play compares pendingUri with the current
            // track instead of resuming blindly.
            if ("Stop".equals(action))  { pendingHandled = false; player.stop();  return avtResp("Stop",  instanceId); }
            if ("Seek".equals(action))  {
                // Target is parsed as H:MM:SS(.fff) or as plain seconds. An unparsable target
                // skips the seek but still returns success.
                long ms = parseTime(relTarget);
                if (ms >= 0) player.seekTo((int) ms);
                return avtResp("Seek", instanceId);
            }
            if ("Next".equals(action))       { player.next(false);  return avtResp("Next", instanceId); }
            if ("Previous".equals(action))   { player.prev();       return avtResp("Previous", instanceId); }
            if ("SetAVTransportURI".equals(action) || "SetNextAVTransportURI".equals(action)) {
                String cur = null;
                // SetNext reads NextURI; Set reads CurrentURI. Metadata is looked up under
                // CurrentURIMetaData first, then NextURIMetaData.
                if ("SetNextAVTransportURI".equals(action)) cur = arg(body, "NextURI");
                else                                       cur = arg(body, "CurrentURI");
                String meta = arg(body, "CurrentURIMetaData");
                if (meta == null) meta = arg(body, "NextURIMetaData");
                String title = null;
                if (meta != null) {
                    String mdecoded = WebDav.unescape(meta);
                    int s = mdecoded.indexOf("<dc:title>");
                    if (s >= 0) { int e = mdecoded.indexOf("</dc:title>", s); if (e > s) title = WebDav.unescape(mdecoded.substring(s+10, e)); }
                }
                // A missing or blank URI changes nothing but still gets a success response.
                if (cur != null && cur.trim().length() > 0) {
                    String u = WebDav.unescape(cur.trim());
                    // The next URI is only queued. The current URI is recorded as pending, pushed
                    // to the player, and marked handled so the following Play resumes instead of
                    // restarting it.
                    if ("SetNextAVTransportURI".equals(action)) player.pushNext(title, u);
                    else { pendingUri = u; pendingTitle = title; player.pushNow(title, u); pendingHandled = true; }
                }
                return avtResp(action, instanceId);
            }
            if ("GetTransportInfo".equals(action)) {
                StringBuilder sb = new StringBuilder();
                sb.append("<u:GetTransportInfoResponse xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">");
                sb.append("<InstanceID>").append(instanceId).append("</InstanceID>");
                sb.append("<CurrentTransportState>").append(transportState()).append("</CurrentTransportState>");
                sb.append("<CurrentTransportStatus>OK</CurrentTransportStatus>");
                sb.append("<CurrentSpeed>1</CurrentSpeed>");
                sb.append("</u:GetTransportInfoResponse>");
                return env(sb.toString());
            }
            if ("GetPositionInfo".equals(action)) {
                StringBuilder sb = new StringBuilder();
                sb.append("<u:GetPositionInfoResponse xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">");
                sb.append("<InstanceID>").append(instanceId).append("</InstanceID>");
                sb.append("<Track>1</Track>");
                sb.append("<TrackDuration>").append(fmt(player.durationMs())).append("</TrackDuration>");
                sb.append("<TrackMetaData></TrackMetaData>");
                sb.append("<TrackURI>").append(esc(currentUri())).append("</TrackURI>");
                sb.append("<RelTime>").append(fmt(player.positionMs())).append("</RelTime>");
                sb.append("<AbsTime>").append(fmt(player.positionMs())).append("</AbsTime>");
                sb.append("<RelCount>0</RelCount>");
                // 2147483647 is Integer.MAX_VALUE; RelCount is fixed at 0.
                sb.append("<AbsCount>2147483647</AbsCount>");
                sb.append("</u:GetPositionInfoResponse>");
                return env(sb.toString());
            }
            if ("GetMediaInfo".equals(action)) {
                StringBuilder sb = new StringBuilder();
                // Read once so NrTracks and CurrentURI describe the same track even if playback
                // changes meanwhile. NrTracks is 1 with a track, 0 without.
                Track t = player.current();
                sb.append("<u:GetMediaInfoResponse xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">");
                sb.append("<InstanceID>").append(instanceId).append("</InstanceID>");
                sb.append("<NrTracks>").append(t != null ? 1 : 0).append("</NrTracks>");
                sb.append("<MediaDuration>").append(fmt(player.durationMs())).append("</MediaDuration>");
                sb.append("<CurrentURI>").append(esc(t != null ? t.path : "")).append("</CurrentURI>");
                sb.append("<CurrentURIMetaData></CurrentURIMetaData>");
                sb.append("<NextURI></NextURI>");
                sb.append("<NextURIMetaData></NextURIMetaData>");
                sb.append("<PlayMedium>NETWORK</PlayMedium>");
                sb.append("<RecordMedium>NOT_IMPLEMENTED</RecordMedium>");
                sb.append("<WriteStatus>NOT_IMPLEMENTED</WriteStatus>");
                sb.append("</u:GetMediaInfoResponse>");
                return env(sb.toString());
            }
            if ("GetTransportSettings".equals(action)) {
                StringBuilder sb = new StringBuilder();
                sb.append("<u:GetTransportSettingsResponse xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">");
                sb.append("<PlayMode>NORMAL</PlayMode>");
                sb.append("<RecQualityMode>NOT_IMPLEMENTED</RecQualityMode>");
                sb.append("</u:GetTransportSettingsResponse>");
                return env(sb.toString());
            }
            if ("GetDeviceCapabilities".equals(action)) {
                StringBuilder sb = new StringBuilder();
                sb.append("<u:GetDeviceCapabilitiesResponse xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">");
                sb.append("<PlayMedia>NETWORK,HDD</PlayMedia>");
                sb.append("<RecMedia>NOT_IMPLEMENTED</RecMedia>");
                sb.append("<RecQualityModes>NOT_IMPLEMENTED</RecQualityModes>");
                sb.append("</u:GetDeviceCapabilitiesResponse>");
                return env(sb.toString());
            }
            if ("GetCurrentTransportActions".equals(action)) {
                StringBuilder sb = new StringBuilder();
                sb.append("<u:GetCurrentTransportActionsResponse xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">");
                sb.append("<Actions>Play,Pause,Stop,Seek,Next,Previous</Actions>");
                sb.append("</u:GetCurrentTransportActionsResponse>");
                return env(sb.toString());
            }
            // Only NewPlayMode RANDOM turns shuffle on. Any other mode, or a missing argument,
            // turns it off.
            if ("SetPlayMode".equals(action)) { String pm = arg(body, "NewPlayMode"); player.shuffle = "RANDOM".equalsIgnoreCase(pm); return avtResp("SetPlayMode", instanceId); }
            if ("SetNextAVTransportURI".equals(action)) {
                // already handled together with SetAVTransportURI above
                return avtResp("SetNextAVTransportURI", instanceId);
            }
        }
        // RenderingControl
        if ("RenderingControl".equals(serviceId)) {
            if ("GetVolume".equals(action)) {
                StringBuilder sb = new StringBuilder();
                sb.append("<u:GetVolumeResponse xmlns:u=\"urn:schemas-upnp-org:service:RenderingControl:1\">");
                sb.append("<InstanceID>").append(instanceId).append("</InstanceID>");
                sb.append("<Channel>Master</Channel>");
                sb.append("<CurrentVolume>").append(player.volumePercent()).append("</CurrentVolume>");
                sb.append("</u:GetVolumeResponse>");
                return env(sb.toString());
            }
            if ("SetVolume".equals(action)) {
                // A missing or non-numeric DesiredVolume throws, which is swallowed, and the
                // action still answers success. Range checks are left to setVolumePercent.
                try { player.setVolumePercent(Integer.parseInt(desiredVol.trim())); } catch (Throwable ignore) { }
                return env("<u:SetVolumeResponse xmlns:u=\"urn:schemas-upnp-org:service:RenderingControl:1\"></u:SetVolumeResponse>");
            }
            if ("GetMute".equals(action)) {
                StringBuilder sb = new StringBuilder();
                sb.append("<u:GetMuteResponse xmlns:u=\"urn:schemas-upnp-org:service:RenderingControl:1\">");
                sb.append("<InstanceID>").append(instanceId).append("</InstanceID>");
                sb.append("<Channel>Master</Channel>");
                sb.append("<CurrentMute>0</CurrentMute>");
                sb.append("</u:GetMuteResponse>");
                return env(sb.toString());
            }
            // SetMute and SelectPreset are acknowledged without changing anything, matching the
            // constant Mute 0 and the single preset reported elsewhere.
            if ("SetMute".equals(action)) return env("<u:SetMuteResponse xmlns:u=\"urn:schemas-upnp-org:service:RenderingControl:1\"></u:SetMuteResponse>");
            if ("ListPresets".equals(action)) return env("<u:ListPresetsResponse xmlns:u=\"urn:schemas-upnp-org:service:RenderingControl:1\"><CurrentPresetNameList>FactoryDefaults</CurrentPresetNameList></u:ListPresetsResponse>");
            if ("SelectPreset".equals(action)) return env("<u:SelectPresetResponse xmlns:u=\"urn:schemas-upnp-org:service:RenderingControl:1\"></u:SelectPresetResponse>");
        }
        // ConnectionManager
        if ("ConnectionManager".equals(serviceId)) {
            if ("GetProtocolInfo".equals(action)) {
                StringBuilder sb = new StringBuilder();
                sb.append("<u:GetProtocolInfoResponse xmlns:u=\"urn:schemas-upnp-org:service:ConnectionManager:1\">");
                sb.append("<Source></Source>");
                sb.append("<Sink>http-get:*:audio/mpeg:*,http-get:*:audio/flac:*,http-get:*:audio/x-flac:*,");
                sb.append("http-get:*:audio/wav:*,http-get:*:audio/x-ape:*,http-get:*:audio/mp4:*,");
                sb.append("http-get:*:audio/x-ms-wma:*,http-get:*:audio/*</Sink>");
                sb.append("</u:GetProtocolInfoResponse>");
                return env(sb.toString());
            }
            // Reports a single connection with id 0. GetCurrentConnectionInfo answers the same
            // fixed input connection whatever ConnectionID is requested.
            if ("GetCurrentConnectionIDs".equals(action)) return env("<u:GetCurrentConnectionIDsResponse xmlns:u=\"urn:schemas-upnp-org:service:ConnectionManager:1\"><ConnectionIDs>0</ConnectionIDs></u:GetCurrentConnectionIDsResponse>");
            if ("GetCurrentConnectionInfo".equals(action)) {
                StringBuilder sb = new StringBuilder();
                sb.append("<u:GetCurrentConnectionInfoResponse xmlns:u=\"urn:schemas-upnp-org:service:ConnectionManager:1\">");
                sb.append("<RcsID>0</RcsID><AVTransportID>0</AVTransportID><ProtocolInfo></ProtocolInfo>");
                sb.append("<PeerConnectionManager></PeerConnectionManager><PeerConnectionID>-1</PeerConnectionID>");
                sb.append("<Direction>Input</Direction><Status>OK</Status>");
                sb.append("</u:GetCurrentConnectionInfoResponse>");
                return env(sb.toString());
            }
        }
        // Reached for unknown services and for actions not handled under the given service.
        return fault(401, "Invalid Action");
    }

    /**
     * Path of the player's current track, or an empty string when nothing is loaded. Used for
     * events, position info and the Play decision.
     */
    private String currentUri() {
        Track t = player.current();
        return t == null ? "" : t.path;
    }
    /** URI + title the controller last handed us. */
    private String lastUri = "";
    /**
     * Last URI received from a controller, unescaped. Compared with currentUri() on Play to decide
     * between starting it and resuming.
     */
    private String pendingUri;
    /**
     * Title parsed from the metadata sent with SetAVTransportURI. Used as the default title when
     * Play has to start the pending URI.
     */
    private String pendingTitle;
    /**
     * True between a SetAVTransportURI that already pushed the URI and the next Play or Stop.
     */
    private boolean pendingHandled;

    /**
     * Escapes the four XML-special characters for element text and attribute values. Null becomes
     * empty. The ampersand goes first so later entities are not doubled. Example: a<b&c becomes
     * a&lt;b&amp;c.
     */
    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Maps player state to UPnP transport states. Playing wins. Otherwise an exact match on one
     * status string gives PAUSED_PLAYBACK, a prefix match on another gives TRANSITIONING, and
     * everything else, including a null status, is STOPPED.
     */
    private String transportState() {
        if (player.isPlaying()) return "PLAYING";
        String st = player.status();
        if ("暂停".equals(st)) return "PAUSED_PLAYBACK";
        if (st != null && st.startsWith("缓冲")) return "TRANSITIONING";
        return "STOPPED";
    }

    /**
     * Empty success response for an AVTransport action. The response element is named
     * action+"Response" and echoes the InstanceID.
     */
    private String avtResp(String action, String instanceId) {
        return env("<u:" + action + "Response xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"><InstanceID>" + instanceId + "</InstanceID></u:" + action + "Response>");
    }
    /**
     * Wraps a response body in a SOAP 1.1 envelope with the standard encoding style.
     */
    private static String env(String inner) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
        sb.append("<s:Body>").append(inner).append("</s:Body></s:Envelope>");
        return sb.toString();
    }
    /**
     * Builds a SOAP Client fault carrying a UPnPError code and description. handleSoap uses it
     * only with 401 Invalid Action.
     */
    private static String fault(int code, String desc) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
        sb.append("<s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>");
        sb.append("<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>").append(code).append("</errorCode><errorDescription>").append(desc).append("</errorDescription></UPnPError></detail>");
        sb.append("</s:Fault></s:Body></s:Envelope>");
        return sb.toString();
    }

    /**
     * Finds the first element named name, with an optional namespace prefix, and returns its raw
     * text. Content containing '<' does not match and yields null. Because the name must be
     * followed by '>', CurrentURI does not match CurrentURIMetaData.
     */
    private static String arg(String body, String name) {
        if (body == null) return null;
        // The pattern is compiled per call and the name is inserted unquoted, so callers pass
        // plain identifiers only.
        Matcher a = Pattern.compile("<(?:[\\w-]+:)?" + name + ">([^<]*)</(?:[\\w-]+:)?" + name + ">").matcher(body);
        if (a.find()) return a.group(1);
        return null;
    }
    /**
     * Converts a seek target to milliseconds, or -1 for null or unparsable input.
     */
    private static long parseTime(String t) {
        if (t == null) return -1;
        try {
            // Three parts are read as hours, minutes and fractional seconds, e.g. "0:01:30" gives
            // 90000 and "00:00:05.5" gives 5500. Otherwise the whole string is taken as seconds,
            // e.g. "12.5" gives 12500.
            String[] p = t.trim().split(":");
            if (p.length == 3) {
                int h = Integer.parseInt(p[0].trim()), mi = Integer.parseInt(p[1].trim());
                double s = Double.parseDouble(p[2].trim());
                return (long)(((long)h*3600 + mi*60L)*1000L + s*1000);
            }
            return (long)(Double.parseDouble(t.trim())*1000);
        } catch (Throwable e) { return -1; }
    }
    /**
     * Formats milliseconds as H:MM:SS, with hours unpadded and negative values clamped to zero.
     * Example: 3725000 gives s=3725, h=1, m=2, ss=5, so "1:02:05".
     */
    private static String fmt(int ms) {
        if (ms < 0) ms = 0;
        int s = ms / 1000, h = s/3600, m = (s%3600)/60, ss = s%60;
        return h + ":" + (m<10?"0"+m:m) + ":" + (ss<10?"0"+ss:ss);
    }
    private static String pad(int n) { return n < 10 ? "0"+n : String.valueOf(n); }

    // ---- SCPD XML strings ----
    private static final String SCPD_AVT = "<?xml version=\"1.0\"?>"
        + "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
        + "<actionList>"
        + act("SetAVTransportURI", argIn("InstanceID")+argIn("CurrentURI")+argIn("CurrentURIMetaData"))
        + act("SetNextAVTransportURI", argIn("InstanceID")+argIn("NextURI")+argIn("NextURIMetaData"))
        + act("GetMediaInfo", argIn("InstanceID")+argOut("NrTracks")+argOut("MediaDuration")+argOut("CurrentURI")+argOut("CurrentURIMetaData")+argOut("NextURI")+argOut("NextURIMetaData")+argOut("PlayMedium")+argOut("RecordMedium")+argOut("WriteStatus"))
        + act("GetTransportInfo", argIn("InstanceID")+argOut("CurrentTransportState")+argOut("CurrentTransportStatus")+argOut("CurrentSpeed"))
        + act("GetPositionInfo", argIn("InstanceID")+argOut("Track")+argOut("TrackDuration")+argOut("TrackMetaData")+argOut("TrackURI")+argOut("RelTime")+argOut("AbsTime")+argOut("RelCount")+argOut("AbsCount"))
        + act("GetDeviceCapabilities", argIn("InstanceID")+argOut("PlayMedia")+argOut("RecMedia")+argOut("RecQualityModes"))
        + act("GetTransportSettings", argIn("InstanceID")+argOut("PlayMode")+argOut("RecQualityMode"))
        + act("Stop", argIn("InstanceID"))
        + act("Play", argIn("InstanceID")+argIn("Speed"))
        + act("Pause", argIn("InstanceID"))
        + act("Seek", argIn("InstanceID")+argIn("Unit")+argIn("Target"))
        + act("Next", argIn("InstanceID"))
        + act("Previous", argIn("InstanceID"))
        + act("SetPlayMode", argIn("InstanceID")+argIn("NewPlayMode"))
        + act("GetCurrentTransportActions", argIn("InstanceID")+argOut("Actions"))
        + "</actionList>"
        + "<serviceStateTable>"
        + var("TransportState", "string", false)
        + var("TransportStatus", "string", false)
        + var("PlaybackStorageMedium", "string", false)
        + var("CurrentTrackURI", "string", false)
        + var("CurrentTrackDuration", "string", false)
        + var("AVTransportURI", "string", false)
        + var("CurrentTransportActions", "string", false)
        + "</serviceStateTable></scpd>";

    /**
     * RenderingControl description: preset, mute and volume actions. Volume and Mute are declared
     * as evented state variables.
     */
    private static final String SCPD_RCS = "<?xml version=\"1.0\"?>"
        + "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
        + "<actionList>"
        + act("ListPresets", argIn("InstanceID")+argOut("CurrentPresetNameList"))
        + act("SelectPreset", argIn("InstanceID")+argIn("PresetName"))
        + act("GetMute", argIn("InstanceID")+argIn("Channel")+argOut("CurrentMute"))
        + act("SetMute", argIn("InstanceID")+argIn("Channel")+argIn("DesiredMute"))
        + act("GetVolume", argIn("InstanceID")+argIn("Channel")+argOut("CurrentVolume"))
        + act("SetVolume", argIn("InstanceID")+argIn("Channel")+argIn("DesiredVolume"))
        + "</actionList>"
        + "<serviceStateTable>"
        + var("Volume", "ui2", true)
        + var("Mute", "boolean", true)
        + var("PresetNameList", "string", false)
        + "</serviceStateTable></scpd>";

    /**
     * ConnectionManager description. It is also the fallback document scpd() returns for
     * unrecognised service ids.
     */
    private static final String SCPD_CMS = "<?xml version=\"1.0\"?>"
        + "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
        + "<actionList>"
        + act("GetProtocolInfo", argOut("Source")+argOut("Sink"))
        + act("GetCurrentConnectionIDs", argOut("ConnectionIDs"))
        + act("GetCurrentConnectionInfo", argIn("ConnectionID")+argOut("RcsID")+argOut("AVTransportID")+argOut("ProtocolInfo")+argOut("PeerConnectionManager")+argOut("PeerConnectionID")+argOut("Direction")+argOut("Status"))
        + "</actionList>"
        + "<serviceStateTable>"
        + var("SourceProtocolInfo", "string", false)
        + var("SinkProtocolInfo", "string", false)
        + var("CurrentConnectionIDs", "string", false)
        + "</serviceStateTable></scpd>";

    /**
     * SCPD helpers used to build the static description strings at class initialisation.
     */
    private static String act(String n, String a) { return "<action><name>"+n+"</name><argumentList>"+a+"</argumentList></action>"; }
    /**
     * Each argument's related state variable is named A_ARG_TYPE_ plus the argument name.
     */
    private static String argIn(String n) { return "<argument><name>"+n+"</name><direction>in</direction><relatedStateVariable>A_ARG_TYPE_"+n+"</relatedStateVariable></argument>"; }
    private static String argOut(String n) { return "<argument><name>"+n+"</name><direction>out</direction><relatedStateVariable>A_ARG_TYPE_"+n+"</relatedStateVariable></argument>"; }
    /**
     * live controls the sendEvents attribute: true writes "yes", false writes "no".
     */
    private static String var(String n, String t, boolean live) { return "<stateVariable sendEvents=\""+(live?"yes":"no")+"\"><name>"+n+"</name><dataType>"+t+"</dataType></stateVariable>"; }
}
