/*
 * Runs MessagerService inside Robolectric against a live websocket server named by the wsurl
 * property, sends each comma-separated entry of msgs and prints every callback. The service is
 * created from an intent carrying the address, bound to reach its instance, and given a callback
 * before start is called. Two latches tie the websocket callbacks to the test thread: one waits
 * for the connection to settle and one waits for the echoes. The test then stops and destroys the
 * service.
 */
package renranex.cloud.kit.msg;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's start: binds MessagerService as an app does, with Robolectric as its host.
 * mvn -q test -Dtest=MessagerExample -Dwsurl=127.0.0.1:8887 -Dmsgs=hello,world
 */
@RunWith(RobolectricTestRunner.class)
public class MessagerExample {
    @Test
    public void run() throws Exception {
        String[] msgs = System.getProperty("msgs", "hello,world").split(",");
        CountDownLatch opened = new CountDownLatch(1);
        // Each echoed frame counts down once, so with the default "hello,world" the wait ends
        // after two echoes or after 10 seconds.
        CountDownLatch echoed = new CountDownLatch(msgs.length);
        Intent intent = new Intent().putExtra("wsurl", System.getProperty("wsurl", "127.0.0.1:8887"));
        ServiceController<MessagerService> controller = Robolectric.buildService(MessagerService.class, intent).create();
        MessagerService service = ((MessagerService.JWebSocketClientBinder) controller.get().onBind(intent)).getService();
        service.setServiceCallback(new MessagerService.IServiceCallback() {
            public void onMessage(byte[] bytes) {
                System.out.println("onMessage: " + new String(bytes));
                echoed.countDown();
            }

            public void onConnect(int httpStatus, String httpStatusMessage) {
                System.out.println("onConnect: " + httpStatus + " " + httpStatusMessage);
                opened.countDown();
            }

            public void onClose(int code, String reason) {
                System.out.println("onClose: " + code + " " + reason);
                // A close also releases the open latch, so a refused connection does not hold the
                // wait for its full 10 seconds.
                opened.countDown();
            }

            public void onDestory() {
                System.out.println("onDestory");
            }
        });
        service.start();
        // The await result is ignored; after a timeout or a close, isConnected decides whether
        // anything is sent.
        opened.await(10, TimeUnit.SECONDS);
        if (service.isConnected()) {
            for (String msg : msgs) {
                service.sendMsg(msg.getBytes());
            }
            echoed.await(10, TimeUnit.SECONDS);
        }
        service.stop();
        Thread.sleep(500);
        controller.destroy();
    }
}
