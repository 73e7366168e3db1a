/*
 * Plays the doctor's side of a video call for the activity tests. It connects a second socket.io
 * client to a local signalling server that must already be running on SIGNALLING_PORT. The helpers
 * build call JSON, minimal SDP and candidates. Waiting helpers keep idling the main looper,
 * because the app handles socket events through it. Each Peer queues the events the app sends it
 * by name, so a test can emit an offer and then block on the answer.
 */
package dh.health.digital.hospital.video;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** The doctor's side of a call, played by a second socket.io client against the signalling stand-in. */
class CallTestSupport {
    /**
     * Defaults to 3000 when the environment variable is absent.
     */
    static final int PORT = Integer.parseInt(System.getenv().getOrDefault("SIGNALLING_PORT", "3000"));
    static final String URL = "http://127.0.0.1:" + PORT;
    /**
     * Two ICE servers: one STUN entry with no credentials, and one TURN entry with username "u"
     * and credential "p", which the tests check in the parsed list.
     */
    static final String ICE = "[{\"urls\":[\"stun:127.0.0.1:3478\"],\"url\":\"stun:127.0.0.1:3478\"},"
            + "{\"urls\":[\"turn:127.0.0.1:3478\"],\"url\":\"turn:127.0.0.1:3478\",\"username\":\"u\",\"credential\":\"p\"}]";

    static String newToken() {
        // A random token per call, so calls from different tests stay apart on the server.
        return "t-" + UUID.randomUUID();
    }

    static String callJson(String token, String url) {
        // A null token leaves the token field out altogether, for the test where the app must
        // refuse to connect.
        return "{" + (token == null ? "" : "\"token\":\"" + token + "\",") + "\"url\":\"" + url + "\",\"iceServers\":" + ICE + "}";
    }

    static String sdp(long session, int version) {
        // The session and version go into the o= line. Raising the version while keeping the
        // session marks a new offer, and repeating it marks a repeated one.
        return "v=0\r\no=- " + session + " " + version + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\n";
    }

    /** Runs the main looper until the condition holds; fails after ms. */
    static void waitUntil(String what, long ms, BooleanSupplier condition) {
        // The deadline is wall-clock time, because the socket and WebRTC work on real threads.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so it is tested at least once even
            // with ms of 0.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static class Peer implements AutoCloseable {
        final Socket socket;
        /**
         * Fixed for the life of the peer, so every offer from it shares one session and differs
         * only by version.
         */
        private final long session = System.nanoTime();
        /**
         * Concurrent, because socket callbacks add to the queues from socket threads while the
         * test reads on its own.
         */
        private final Map<String, BlockingQueue<Object>> events = new ConcurrentHashMap<>();

        Peer(String token) throws Exception {
            IO.Options options = new IO.Options();
            options.query = "token=" + token + "&client_type=web&platform_type=web&app_version=test";
            options.forceNew = true;
            socket = IO.socket(URL, options);
            // Listeners are registered before connecting, so no early event is lost; only the
            // first argument is kept, or "" when there is none.
            for (String event : new String[]{"remote_sdp", "ice_candidate", "short_message", "ended", "peer_joined"}) {
                socket.on(event, args -> queue(event).add(args.length > 0 ? args[0] : ""));
            }
            BlockingQueue<Object> connected = new LinkedBlockingQueue<>();
            socket.on(Socket.EVENT_CONNECT, args -> connected.add(true));
            // A connect error ends the wait at once instead of waiting out the timeout.
            socket.on(Socket.EVENT_CONNECT_ERROR, args -> connected.add(args.length > 0 ? args[0] : "error"));
            socket.connect();
            // Waits up to 10 s; any result other than true, including a timeout, fails the test.
            Object result = connected.poll(10, TimeUnit.SECONDS);
            if (!Boolean.TRUE.equals(result)) {
                fail("signalling stand-in not reachable at " + URL + " (start it: node stubs/signalling/server.js): " + result);
            }
        }

        BlockingQueue<Object> queue(String event) {
            // Created on first use by either side, so an event that arrives before anyone reads it
            // is kept.
            return events.computeIfAbsent(event, k -> new LinkedBlockingQueue<>());
        }

        /** Next event of that name, running the main looper meanwhile; null after ms. */
        Object next(String event, long ms) {
            long end = System.currentTimeMillis() + ms;
            while (System.currentTimeMillis() < end) {
                // Idles the looper between short polls so the app can handle what it receives and
                // reply.
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Object value = queue(event).poll(20, TimeUnit.MILLISECONDS);
                    if (value != null) return value;
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return null;
        }

        Object expect(String event) {
            // Gives the app up to 10 s to send the event.
            Object value = next(event, 10000);
            if (value == null) fail("no " + event + " from the app");
            return value;
        }

        void offer(int version) throws Exception {
            // The payload has the offer type and the SDP built for this peer's session and the
            // given version.
            socket.emit("offer_sdp", new JSONObject().put("type", "offer").put("sdp", sdp(session, version)));
        }

        void candidate(int index) throws Exception {
            socket.emit("ice_candidate", new JSONObject().put("type", "candidate").put("sdpMLineIndex", index)
                    .put("sdpMid", String.valueOf(index))
                    .put("candidate", "candidate:" + (7 + index) + " 1 udp 2122260223 127.0.0.1 5000" + index + " typ host"));
        }

        @Override
        public void close() {
            // Removing the listeners first means no event is queued while the socket disconnects.
            socket.off();
            socket.disconnect();
        }
    }
}
