/*
 * Tests the renderer side of CoreService as a DLNA controller sees it, over loopback HTTP and UDP.
 * The renderer test reads the device and service descriptions and drives AVTransport,
 * RenderingControl and ConnectionManager through SOAP posts. The eventing test runs its own
 * HttpServer as the GENA callback and queues every request it receives. The ssdp test listens on
 * the multicast group for alive and byebye notices and sends an M-SEARCH. Each test that starts
 * the service keeps its controller in svc, so tearDown can stop it.
 */
package com.solviro.player;

import static com.solviro.player.AppHost.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** What DLNA controllers use: the renderer's descriptions and SOAP actions, GENA events, SSDP. */
@RunWith(RobolectricTestRunner.class)
public class UpnpRendererTest {
    /**
     * Each test gets a fresh folder for its music files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Controller of the running service. A test that stops the service itself must set this to
     * null, or tearDown stops it a second time.
     */
    private ServiceController<CoreService> svc;

    @After public void tearDown() { if (svc != null) stop(svc); }

    /**
     * Every call sends InstanceID 0, even to RenderingControl and ConnectionManager, and inserts
     * args unescaped, so callers escape values themselves. For example, soap("AVTransport",
     * "Pause", "") posts to /dmr/control/AVTransport with SOAPACTION
     * "urn:schemas-upnp-org:service:AVTransport:1#Pause".
     */
    private static String soap(String service, String action, String args) throws Exception {
        String ns = "urn:schemas-upnp-org:service:" + service + ":1";
        String env = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + ns + "\"><InstanceID>0</InstanceID>" + args + "</u:" + action + "></s:Body></s:Envelope>";
        String r = body(http("POST", "/dmr/control/" + service, "SOAPACTION: \"" + ns + "#" + action + "\"\r\n", env));
        idle(0);
        return r;
    }

    /**
     * Returns the text of the first element with this name that has no child tags, still
     * XML-escaped. It fails the test, printing the whole xml, when there is none. The name goes
     * into the regex unquoted.
     */
    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        assertTrue(name + " in " + xml, m.find());
        return m.group(1);
    }

    /**
     * Reads the AVTransport state string, such as PLAYING, PAUSED_PLAYBACK or STOPPED.
     */
    private static String transport() throws Exception { return tag(soap("AVTransport", "GetTransportInfo", ""), "CurrentTransportState"); }

    @Test public void renderer() throws Exception {
        svc = start(music(tmp.newFolder(), "a.mp3", "b.mp3").getPath());
        String desc = get("/dmr/desc.xml");
        assertTrue(desc.contains("urn:schemas-upnp-org:device:MediaRenderer:1"));
        assertTrue(desc.contains("<friendlyName>SolviRo · 127.0.0.1:" + CoreService.port() + "</friendlyName>"));
        assertTrue(get("/dmr/AVTransport.xml").contains("<name>SetAVTransportURI</name>"));
        assertTrue(get("/dmr/RenderingControl.xml").contains("<name>SetVolume</name>"));
        assertTrue(get("/dmr/ConnectionManager.xml").contains("<name>GetProtocolInfo</name>"));

        // Playback starts through the app's own command, so Next should move from a to b and
        // Previous back to a.
        cmd("playat&v=0");
        soap("AVTransport", "Next", "");
        until(() -> CoreService.player.isPlaying());
        assertEquals("b", state().getString("title"));
        soap("AVTransport", "Previous", "");
        until(() -> CoreService.player.isPlaying());
        assertEquals("a", state().getString("title"));

        // The & in the query and the &amp; in the title test escaping. The DIDL is escaped a
        // second time inside CurrentURIMetaData, yet the title must come back as plain "Remote &
        // Song".
        String uri = "http://127.0.0.1:9/r.mp3?a=1&b=2";
        String didl = "<DIDL-Lite><item><dc:title>Remote &amp; Song</dc:title></item></DIDL-Lite>";
        soap("AVTransport", "SetAVTransportURI", "<CurrentURI>" + UpnpServer.esc(uri) + "</CurrentURI><CurrentURIMetaData>"
                + UpnpServer.esc(didl) + "</CurrentURIMetaData>");
        soap("AVTransport", "Play", "<Speed>1</Speed>");
        until(() -> CoreService.player.isPlaying());
        assertEquals("Remote & Song", state().getString("title"));
        assertEquals("PLAYING", transport());
        // tag does not unescape, so the returned TrackURI is compared against the escaped URI.
        assertEquals(UpnpServer.esc(uri), tag(soap("AVTransport", "GetPositionInfo", ""), "TrackURI"));
        String media = soap("AVTransport", "GetMediaInfo", "");
        assertEquals(UpnpServer.esc(uri), tag(media, "CurrentURI"));
        // Durations use H:MM:SS, so sixty seconds reads 0:01:00.
        assertEquals("0:01:00", tag(media, "MediaDuration"));

        soap("AVTransport", "Pause", "");
        assertEquals("PAUSED_PLAYBACK", transport());
        // The seek is made while paused, and the position read back must match the target exactly.
        soap("AVTransport", "Seek", "<Unit>REL_TIME</Unit><Target>0:00:10</Target>");
        assertEquals("0:00:10", tag(soap("AVTransport", "GetPositionInfo", ""), "RelTime"));
        soap("AVTransport", "Play", "");
        assertEquals("PLAYING", transport());
        soap("AVTransport", "Stop", "");
        assertEquals("STOPPED", transport());

        soap("RenderingControl", "SetVolume", "<Channel>Master</Channel><DesiredVolume>40</DesiredVolume>");
        assertEquals("40", tag(soap("RenderingControl", "GetVolume", "<Channel>Master</Channel>"), "CurrentVolume"));
        assertTrue(tag(soap("ConnectionManager", "GetProtocolInfo", ""), "Sink").contains("http-get:*:audio/mpeg:*"));
        // An unknown action must be answered with a fault whose errorCode is 401.
        assertEquals("401", tag(soap("AVTransport", "Dance", ""), "errorCode"));
    }

    @Test public void eventing() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Port 0 gives the callback server a free loopback port. Each request is queued as "METHOD
        // SID body" and answered with 200 and no body, since a length of -1 means none.
        HttpServer cb = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cb.createContext("/cb", x -> {
            events.add(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("SID") + " "
                    + new String(x.getRequestBody().readAllBytes(), UTF_8));
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        cb.start();
        try {
            svc = start(music(tmp.newFolder(), "a.mp3").getPath());
            // A new subscription needs CALLBACK and NT. The reply must echo the timeout and issue
            // a uuid SID.
            String r = http("SUBSCRIBE", "/dmr/event/AVTransport", "CALLBACK: <http://127.0.0.1:"
                    + cb.getAddress().getPort() + "/cb>\r\nNT: upnp:event\r\nTIMEOUT: Second-300\r\n", null);
            assertTrue(r.startsWith("HTTP/1.1 200"));
            assertTrue(r.contains("TIMEOUT: Second-300"));
            Matcher m = Pattern.compile("SID: (uuid:[-0-9a-f]+)").matcher(r);
            assertTrue(m.find());
            String sid = m.group(1);
            // The first NOTIFY follows the subscription without any state change. Its LastChange
            // is XML nested in XML, so the quotes arrive as &quot;.
            String first = events.poll(5, TimeUnit.SECONDS);
            assertTrue(first, first.startsWith("NOTIFY " + sid + " ") && first.contains("<LastChange>"));
            assertTrue(first.contains("TransportState val=&quot;STOPPED&quot;"));

            cmd("playat&v=0");
            until(() -> CoreService.player.isPlaying());
            String next;
            // Skips events until one mentions PLAYING. A 5 s gap leaves next null and fails the
            // assert.
            do next = events.poll(5, TimeUnit.SECONDS); while (next != null && !next.contains("PLAYING"));
            assertNotNull(next);

            // A renewal sends only the SID and keeps it, while taking the new timeout.
            r = http("SUBSCRIBE", "/dmr/event/AVTransport", "SID: " + sid + "\r\nTIMEOUT: Second-600\r\n", null);
            assertTrue(r.contains("SID: " + sid) && r.contains("TIMEOUT: Second-600"));
            // An unknown SID, or NT without CALLBACK, must get 412.
            assertTrue(http("SUBSCRIBE", "/dmr/event/AVTransport", "SID: uuid:nobody\r\n", null).startsWith("HTTP/1.1 412"));
            assertTrue(http("SUBSCRIBE", "/dmr/event/AVTransport", "NT: upnp:event\r\n", null).startsWith("HTTP/1.1 412"));

            // Drains events until 500 ms pass quietly, so late ones cannot pass as
            // post-unsubscribe traffic.
            while (events.poll(500, TimeUnit.MILLISECONDS) != null) { }
            assertTrue(http("UNSUBSCRIBE", "/dmr/event/AVTransport", "SID: " + sid + "\r\n", null).startsWith("HTTP/1.1 200"));
            cmd("pause");
            // After unsubscribing, a state change must send nothing within 1 s.
            assertNull(events.poll(1, TimeUnit.SECONDS));
        } finally { cb.stop(0); }
    }

    @Test public void ssdp() throws Exception {
        // The socket is created unbound so reuse can be enabled before binding 1900, a port the
        // renderer's own SSDP socket may also hold. It joins on the interface named lo.
        MulticastSocket group = new MulticastSocket(null);
        group.setReuseAddress(true);
        group.bind(new InetSocketAddress(1900));
        group.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByName("lo"));
        // The timeout makes awaitMessage fail rather than block forever.
        group.setSoTimeout(5000);
        try (group; DatagramSocket search = new DatagramSocket()) {
            svc = start();
            // The advertised LOCATION must hold the service's current HTTP port.
            assertTrue(awaitMessage(group, "NTS: ssdp:alive").contains("LOCATION: http://127.0.0.1:" + CoreService.port() + "/dmr/desc.xml"));

            // Replies to the search come back unicast to this socket's free port, with up to three
            // one-second tries.
            search.setSoTimeout(1000);
            byte[] m = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
                    + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes(UTF_8);
            String reply = null;
            for (int i = 0; i < 3 && reply == null; i++) { // until the renderer has joined the group
                search.send(new DatagramPacket(m, m.length, InetAddress.getByName("239.255.255.250"), 1900));
                // A timed-out try raises AssertionError, which is swallowed so the loop sends
                // again.
                try { reply = awaitMessage(search, "LOCATION:"); } catch (AssertionError notYet) { }
            }
            assertNotNull(reply);
            Matcher loc = Pattern.compile("LOCATION: (\\S+)").matcher(reply);
            assertTrue(loc.find());
            String desc = new String(new URL(loc.group(1)).openStream().readAllBytes(), UTF_8);
            assertTrue(desc.contains("MediaRenderer"));

            // Stopped here rather than in tearDown so the byebye can be awaited. Nulling svc
            // prevents a second stop.
            stop(svc);
            svc = null;
            awaitMessage(group, "NTS: ssdp:byebye");
        }
    }

    /**
     * Returns the first datagram containing wanted and skips all others, such as other notices on
     * the group. A socket timeout becomes AssertionError "no <wanted>". The 4096-byte buffer is
     * reused, so longer datagrams are cut off.
     */
    private static String awaitMessage(DatagramSocket s, String wanted) throws Exception {
        byte[] buf = new byte[4096];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try { s.receive(p); } catch (SocketTimeoutException e) { throw new AssertionError("no " + wanted); }
            String msg = new String(p.getData(), 0, p.getLength(), UTF_8);
            if (msg.contains(wanted)) return msg;
        }
    }
}
