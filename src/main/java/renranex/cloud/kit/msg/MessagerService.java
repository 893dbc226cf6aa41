package renranex.cloud.kit.msg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;

public class MessagerService extends Service
{
    /**
     * Debug output is off by default, so only error() calls reach the log here.
     */
    private static final Logger logger = new Logger(MessagerService.class.getSimpleName());

    /**
     * 10 * 1000 = 10,000 ms between heartbeat checks.
     */
    private static final long HEART_BEAT_RATE = 10 * 1000;
    /**
     * Id of the ongoing notification passed to startForeground.
     */
    private static final int GRAY_SERVICE_ID = 1001;

    /**
     * Zero-length array used only as the monitor for start() and stop().
     */
    private static byte[] lock = new byte[0];

    private JWebSocketClientBinder mBinder = new JWebSocketClientBinder();
    private Notification mNotification;

    /**
     * Null until start() runs and again after closeConnect(); other threads copy it into a local
     * before use.
     */
    protected JWebSocketClient client;
    /**
     * Set by closeConnect() and cleared by initSocketClient(); while true, the heartbeat does not
     * rebuild a missing client.
     */
    private boolean closeConnect = false;
    /**
     * Only the first non-null extra is kept; later intents cannot change the address.
     */
    private String wsurl = null;
    private IServiceCallback mServiceCallback;

    private Handler mHandler = new Handler();

    private HeartBeatRunnable heartBeatRunnable = new HeartBeatRunnable();

    /**
     * On Android O and later the notification is tagged with a channel id, and that channel is
     * created with lights, vibration and sound off. On older versions both channel steps are
     * skipped.
     */
    private Notification createNotification(){
        Notification.Builder builder = new Notification.Builder(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
            builder.setChannelId("wssdk.websocket");
        }

        builder.setOngoing(true);
        builder.setContentTitle("Messager");
        builder.setVibrate(new long[]{0});
        builder.setSound(null);
        Notification notification = builder.build();

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("wssdk.websocket", "wssdk", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        return notification;
    }

    /**
     * 初始化websocket连接
     */
    private void initSocketClient() {
        // Cleared here so a client rebuilt by the heartbeat is not treated as deliberately closed.
        closeConnect = false;
        String wsuri = "ws://" + this.wsurl;
        // Logged through error() so the address shows even with debug output off.
        logger.error(wsuri);
        URI uri = URI.create(wsuri);
        // Text frames are only logged; binary frames, open and close are forwarded to the
        // registered callback, if any.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                logger.debug("收到的消息："+message);
            }

            @Override
            public void onMessage(ByteBuffer bytes)
            {
                if (mServiceCallback!=null) {
                    mServiceCallback.onMessage(bytes.array());
                }
            }

            @Override
            public void onOpen(ServerHandshake handshakedata) {
                // Runs the base class's debug log before the callback is told.
                super.onOpen(handshakedata);
                logger.debug("websocket连接成功");
                if (mServiceCallback!=null) {
                    mServiceCallback.onConnect(handshakedata.getHttpStatus(), handshakedata.getHttpStatusMessage());
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (mServiceCallback!=null) {
                    mServiceCallback.onClose(code, reason);
                }
            }
        };
        // client is assigned just above, so the polling loop in connect() exits at once.
        connect();
    }

    /**
     * 连接websocket
     */
    private void connect() {
        // The thread waits in 1-second steps until client is non-null, then connectBlocking holds
        // it until the handshake succeeds or fails.
        new Thread() {
            @Override
            public void run() {
                JWebSocketClient webSocketClient;
                while ((webSocketClient = client) == null) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    webSocketClient.connectBlocking();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 关闭连接
     */
    private void closeConnect() {
        // Set before closing so the heartbeat will not rebuild the client afterwards.
        closeConnect = true;
        try {
            if (null != client) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // In finally so the field is cleared even if close() throws.
            client = null;
        }
    }

    private void reconnectWs(){
        // Drops any pending heartbeat; when called from the heartbeat, the heartbeat posts itself
        // again right after this returns.
        mHandler.removeCallbacks(heartBeatRunnable);
        new Thread() {
            @Override
            public void run() {
                try {
                    logger.debug("开启重连");
                    client.reconnectBlocking();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    protected class JWebSocketClientBinder extends Binder {
        public MessagerService getService() {
            return MessagerService.this;
        }
    }

    /**
     * A single slot: a new callback replaces the old one, and null stops forwarding.
     */
    protected void setServiceCallback(IServiceCallback callback) {
        mServiceCallback = callback;
    }

    public interface IServiceCallback {
        void onMessage(byte[] bytes);
        void onConnect(int httpStatus, String httpStatusMessage);
        void onClose(int code, String reason);
        void onDestory();
    }

    /**
     * Checks whether the calling process, or this one, holds the given permission.
     */
    public boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding can supply the address too, but only if none has been stored yet.
        if (this.wsurl == null) {
            this.wsurl = intent.getStringExtra("wsurl");
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotification = createNotification();
        // The service goes to the foreground as soon as it is created, before any connection
        // exists.
        this.startForeground(GRAY_SERVICE_ID, mNotification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent is null when the system restarts a sticky service
        if (this.wsurl == null && intent != null) {
            this.wsurl = intent.getStringExtra("wsurl");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Closing first sets closeConnect and nulls client before the callback hears onDestory.
        closeConnect();
        super.onDestroy();

        if (mServiceCallback != null) {
            mServiceCallback.onDestory();
        }

        if (mNotification != null) {
            mNotification = null;
        }
    }

    /**
     * Returns true whenever a client object exists, whether or not its connection is open.
     */
    protected boolean sendMsg(byte[] msg) {
        if (client != null) {
            // The payload is decoded with the platform default charset only for the log line.
            logger.debug("发送的消息：" + new String(msg));
            client.send(msg);
            return true;
        }
        return false;
    }

    public void start() {
        // The early return when a client exists keeps a repeated start() from adding a second
        // heartbeat chain.
        synchronized (lock) {
            if (client != null) {
                return;
            }

            initSocketClient();
            heartBeatRunnable.setRun(true);
            mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
        }
    }

    public void stop() {
        synchronized (lock) {
            if (client == null) {
                return;
            }
            this.closeConnect();
            // The next heartbeat sees mRun false and returns without reposting, which ends the
            // chain.
            heartBeatRunnable.setRun(false);
        }
    }

    public boolean isConnected(){
        JWebSocketClient webSocketClient = client;
        if (webSocketClient != null) {
            return webSocketClient.isOpen();
        }
        return false;
    }

    /**
     * Base client using the RFC 6455 draft; its handlers only log, and the anonymous subclass
     * above overrides them except onError.
     */
    private class JWebSocketClient extends WebSocketClient
    {
        protected JWebSocketClient(URI uri) {
            super(uri, new Draft_6455());
        }

        @Override
        public void onOpen(ServerHandshake data) {
            logger.debug("onOpen, status:" + data.getHttpStatus() + ", msg: "+ data.getHttpStatusMessage());
        }

        @Override
        public void onMessage(String message) {
            logger.debug("onMessage: "+ message);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            logger.debug("onMessage: "+ new String(bytes.array()));
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            logger.debug("onClose, code:" + code + ", reason: " + reason);
        }

        @Override
        public void onError(Exception e) {
            logger.debug("onError: "+ e.getMessage());
        }
    }

    private class HeartBeatRunnable implements Runnable {

        private boolean mRun = true;

        public void setRun(boolean run) {
            this.mRun = run;
        }

        @Override
        public void run() {
            if (!mRun) {
                return;
            }
            logger.debug("心跳包检测websocket连接状态");
            // Read once so the null check and the later use see the same object.
            JWebSocketClient webSocketClient = client;
            if (webSocketClient != null) {
                // A closed client is reconnected in place instead of being rebuilt.
                if (webSocketClient.isClosed()) {
                    reconnectWs();
                }
            } else {
                //如果client已为空，重新初始化连接
                if (closeConnect) {
                    // Returns without reposting, so after stop() or onDestroy() the heartbeat
                    // stops rather than reconnecting.
                    return;
                }
                client = null;
                initSocketClient();
            }
            //每隔一定的时间，对长连接进行一次心跳检测
            mHandler.postDelayed(this, HEART_BEAT_RATE);
        }
    }

}
