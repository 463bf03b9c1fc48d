/*
 * Stand-in for the app's push server, which is outside this project. It accepts WebSocket clients
 * on 127.0.0.1 at the port given as its argument, on any path, prints each text that a client
 * sends (the token, replies) and sends each line typed on its standard input to every open client.
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class PushServer {
    public static void main(String[] args) throws Exception {
        final Set<WebSocket> clients = ConcurrentHashMap.newKeySet();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(final RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        clients.add(webSocket);
                        System.out.println("client connected: " + request.getPath());
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        System.out.println("received: " + text);
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        webSocket.close(code, null);
                    }

                    @Override
                    public void onClosed(WebSocket webSocket, int code, String reason) {
                        clients.remove(webSocket);
                        System.out.println("client closed: " + code);
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        clients.remove(webSocket);
                        System.out.println("client gone: " + t);
                    }
                });
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0]));
        System.out.println("push server listening on ws://127.0.0.1:" + server.getPort() + "/");

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            for (WebSocket client : clients) {
                client.send(line);
            }
            System.out.println("sent to " + clients.size() + " client(s): " + line);
        }
        server.shutdown();
    }
}
