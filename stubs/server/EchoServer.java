// Stand-in for the websocket server that MessagerService talks to, which can't be had here.
// Built on Java-WebSocket's WebSocketServer: listens on 127.0.0.1 at the given port (a free one
// when given 0), sends every binary frame back to the connection it came from, and prints each
// connection, frame and close. Run alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.args=8887
package server;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class EchoServer extends WebSocketServer {
    public EchoServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("open " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("text " + message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        System.out.println("binary " + message.remaining() + " bytes");
        conn.send(message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("close " + code + " " + reason);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("listening on 127.0.0.1:" + getPort());
    }

    public static void main(String[] args) {
        new EchoServer(args.length > 0 ? Integer.parseInt(args[0]) : 8887).start();
    }
}
