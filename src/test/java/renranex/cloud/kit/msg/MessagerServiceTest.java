/*
 * Tests MessagerService under Robolectric against an EchoServer that each test starts on a free
 * local port. Every service callback appends a short string to a blocking queue, and the tests
 * poll that queue with a timeout to check which events arrive from the websocket threads and in
 * what order. setUp must wait for the server to report its port before it builds the intent that
 * carries the address. Heartbeat reconnects are driven by advancing the main looper's clock, and
 * tearDown stops the service before the server.
 */
package renranex.cloud.kit.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import server.EchoServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessagerServiceTest {
    /**
     * Written by websocket callback threads and read by the test thread, so it must be a
     * thread-safe queue.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private EchoServer server;
    private ServiceController<MessagerService> controller;
    private MessagerService service;

    @Before
    public void setUp() throws Exception {
        server = new EchoServer(0);
        server.start();
        // Until the server binds, getPort still returns the 0 it was given, so this waits up to
        // 100 × 50 ms = 5 s for the real port.
        for (int i = 0; i < 100 && server.getPort() == 0; i++) {
            Thread.sleep(50);
        }
        Intent intent = new Intent().putExtra("wsurl", "127.0.0.1:" + server.getPort());
        controller = Robolectric.buildService(MessagerService.class, intent).create();
        service = ((MessagerService.JWebSocketClientBinder) controller.get().onBind(intent)).getService();
        service.onStartCommand(null, 0, 1);
        service.setServiceCallback(new MessagerService.IServiceCallback() {
            public void onMessage(byte[] bytes) {
                events.add("message " + new String(bytes));
            }

            public void onConnect(int httpStatus, String httpStatusMessage) {
                events.add("connect " + httpStatus);
            }

            public void onClose(int code, String reason) {
                events.add("close");
            }

            public void onDestory() {
                events.add("destroy");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
        server.stop(1000);
    }

    private String next() throws InterruptedException {
        // Returns null after 10 seconds with no event, so a missing callback fails the assertion
        // instead of hanging the test.
        return events.poll(10, TimeUnit.SECONDS);
    }

    private void idleHeartBeat() {
        // Advancing the main looper by 10 seconds runs any task the service posted on it for that
        // span, including its heartbeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    // the client reads as closed only just after onClose returns, so a heartbeat may meet it closing
    private String connectByHeartBeat() throws InterruptedException {
        String event = null;
        // Makes up to three rounds of a 10 s looper advance followed by a 3 s poll, and returns
        // null if no event arrives in any round.
        for (int i = 0; i < 3 && event == null; i++) {
            idleHeartBeat();
            event = events.poll(3, TimeUnit.SECONDS);
        }
        return event;
    }

    @Test
    public void createRunsInForegroundWithChannel() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("wssdk.websocket", notification.getChannelId());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("wssdk.websocket"));
    }

    @Test
    public void connectSendReceive() throws Exception {
        // The call made before start must report failure, because no connection exists yet.
        assertFalse(service.sendMsg("early".getBytes()));
        service.start();
        assertEquals("connect 101", next());
        assertTrue(service.isConnected());
        Object client = service.client;
        service.start();
        // A second start while connected must keep the same client object.
        assertSame(client, service.client);
        // The server only logs text frames and the client does not report them either, so the next
        // events must be the two binary echoes.
        server.broadcast("text is only logged");
        assertTrue(service.sendMsg("one".getBytes()));
        assertTrue(service.sendMsg("two".getBytes()));
        assertEquals("message one", next());
        assertEquals("message two", next());
    }

    @Test
    public void heartBeatReconnects() throws Exception {
        service.start();
        assertEquals("connect 101", next());
        // Runs twice to show that a reconnect can follow a reconnect, not only a first drop.
        for (int i = 0; i < 2; i++) {
            for (WebSocket connection : server.getConnections()) {
                connection.close();
            }
            assertEquals("close", next());
            assertEquals("connect 101", connectByHeartBeat());
        }
        // Even with the client field cleared, the heartbeat must open a new connection.
        service.client = null;
        assertEquals("connect 101", connectByHeartBeat());
    }

    @Test
    public void stopClosesAndHaltsHeartBeat() throws Exception {
        service.start();
        assertEquals("connect 101", next());
        service.stop();
        assertEquals("close", next());
        assertFalse(service.isConnected());
        idleHeartBeat();
        // After stop, a full heartbeat period must pass with no further event, so no reconnect was
        // attempted.
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void destroyClosesAndCallsBack() throws Exception {
        service.start();
        assertEquals("connect 101", next());
        controller.destroy();
        // close and destroy can arrive in either order, so they are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList("close", "destroy")), new HashSet<>(Arrays.asList(next(), next())));
        assertFalse(service.isConnected());
        idleHeartBeat();
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void hasPermissionFollowsGrant() {
        Context context = RuntimeEnvironment.getApplication();
        // The check must be false before the grant and true after it, which ties it to the
        // context's granted permissions.
        assertFalse(service.hasPermission(context, Manifest.permission.CAMERA));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(service.hasPermission(context, Manifest.permission.CAMERA));
    }

    @Test
    public void loggerLogsDebugOnlyWhenEnabled() {
        Logger logger = new Logger("T");
        logger.info("i");
        logger.debug("d");
        logger.error("e");
        // Logs go under the tag "kpckit." plus the name; with debug off, only the error entry is
        // recorded.
        assertEquals(1, ShadowLog.getLogsForTag("kpckit.T").size());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("kpckit.T").get(0).type);
        logger.setDebug(true);
        logger.info("i");
        logger.debug("d");
        // With debug on, the info and debug calls are recorded as well, which brings the count to
        // 1 + 2 = 3.
        assertEquals(3, ShadowLog.getLogsForTag("kpckit.T").size());
    }
}
