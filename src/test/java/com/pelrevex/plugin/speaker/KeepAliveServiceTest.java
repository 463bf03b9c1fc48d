package com.pelrevex.plugin.speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.pelrevex.plugin.speaker.common.SettingHelper;
import com.pelrevex.plugin.speaker.model.TransForData;
import com.pelrevex.plugin.speaker.service.KeepAliveService;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The service's jobs as the module starts them, against a push server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {
    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<WebSocket> opened = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final CountDownLatch closed = new CountDownLatch(1);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Starts at zero so handshakes go ahead at once; connect and the connecting-stop test swap in
     * a latch of one to hold the reply. It is volatile because the dispatcher reads it on the
     * server's thread.
     */
    private volatile CountDownLatch upgrade = new CountDownLatch(0);
    private SpeakerModule module;
    private ServiceController<KeepAliveService> service;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Blocks the server's thread for this request until the test counts the latch
                // down.
                upgrade.await();
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        opened.add(webSocket);
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        received.add(text);
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        // Answers the client's close frame so the close handshake finishes, then
                        // signals the test.
                        webSocket.close(code, null);
                        closed.countDown();
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        // A broken link also counts as closed.
                        closed.countDown();
                    }
                });
            }
        });
        // Port 0 lets the system choose a free port, which url() reads back.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        module = new SpeakerModule();
        module.mWXSDKInstance = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            // Ends any service still running so it does not carry into the next test.
            service.destroy();
        }
        server.shutdown();
    }

    private String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/speaker";
    }

    /**
     * Android's part: hands the intent that the module sent to the service.
     */
    private void deliver() {
        Intent intent = shadowOf(app).getNextStartedService();
        // The first delivery creates the service; later ones go to that same instance, as Android
        // sends a new start to a service that is already running.
        service = service == null ? Robolectric.buildService(KeepAliveService.class, intent).create() : service.withIntent(intent);
        service.startCommand(0, 1);
    }

    /**
     * Starts the service and sets the token while the handshake is held back, so onOpen sends it.
     */
    private WebSocket connect(String token) throws InterruptedException {
        upgrade = new CountDownLatch(1);
        module.startSpeaker(url());
        deliver();
        module.setToken(token);
        deliver();
        upgrade.countDown();
        // This is the server's side of the link; sending on it pushes a message to the plug-in.
        WebSocket socket = opened.poll(5, TimeUnit.SECONDS);
        // The token must be the first text the server receives from the client.
        assertEquals(token, received.poll(5, TimeUnit.SECONDS));
        return socket;
    }

    @Test
    public void startSpeakerChecksTheUrlThenConnects() throws Exception {
        assertEquals("url不能为空", module.startSpeaker("").getString("result"));
        assertEquals("webSocket地址格式错误", module.startSpeaker("http://127.0.0.1/speaker").getString("result"));
        // Neither rejected URL may start the service.
        assertNull(shadowOf(app).getNextStartedService());

        assertEquals("播放语音服务已启动", module.startSpeaker(url()).getString("result"));
        deliver();

        assertNotNull(opened.poll(5, TimeUnit.SECONDS));
        // The accepted URL must be saved; the null-intent test relies on it when reconnecting.
        assertEquals(url(), SettingHelper.getURL());
        // Exactly one notification must be showing while the service runs.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void setTokenSendsTheTokenBeforeOrAfterTheSocketOpens() throws Exception {
        assertEquals("token不能为空", module.setToken("").getString("result"));

        connect("early");

        // Once the socket is open, a new token must be sent as soon as its intent is delivered.
        assertEquals("setToken成功", module.setToken("late").getString("result"));
        deliver();
        assertEquals("late", received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void pushedAnnouncementIsPlayed() throws Exception {
        Clips clips = new Clips(app);
        // Pushes header 1, amount 12.50 and a footer; the amount is expected as 1, ten, 2, dot, 5,
        // 0, then yuan.
        connect("token").send("{\"needPlay\":true,\"header\":1,\"data\":\"12.50\",\"footer\":true}");

        assertEquals(Arrays.asList("header_1", "1", "ten", "2", "dot", "5", "0", "yuan", "footer"), clips.await(9));
    }

    @Test
    public void needResponseIsAnsweredAndBadMessagesAreSkipped() throws Exception {
        WebSocket socket = connect("token");
        // Input that is not JSON must not break the link, since the following message must still
        // get its reply.
        socket.send("no json");
        socket.send("{\"needResponse\":true}");

        // The reply's flags must both be false, so the reply itself asks for no playback and no
        // answer.
        TransForData reply = JSON.parseObject(received.poll(5, TimeUnit.SECONDS), TransForData.class);
        assertFalse(reply.isNeedPlay());
        assertFalse(reply.isNeedResponse());
    }

    @Test
    public void stopSpeakerEndsTheService() throws Exception {
        connect("token");

        assertEquals("播放语音服务已关闭", module.stopSpeaker().getString("result"));
        // stopSpeaker must ask Android to stop the service; the test then destroys it as Android
        // would.
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        service = null;

        // After destroy, the socket must close, the notification must be gone and the wake lock
        // released.
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void stopSpeakerWhileConnectingClosesTheSocketOnceItOpens() throws Exception {
        upgrade = new CountDownLatch(1);
        module.startSpeaker(url());
        deliver();
        // The stop happens while the handshake is still held, so the socket must be closed once it
        // opens later.
        module.stopSpeaker();
        service.destroy();
        service = null;
        upgrade.countDown();

        assertTrue(closed.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void droppedLinkIsReconnectedAndTheTokenSentAgain() throws Exception {
        // The server drops the link with code 1001.
        connect("token").close(1001, "dropped");

        // The long wait leaves room for any delay before the reconnect.
        assertNotNull(opened.poll(25, TimeUnit.SECONDS));
        assertEquals("token", received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void nullIntentReconnectsWithTheSavedSettings() throws Exception {
        // Built with no intent; the URL and token are saved before the start below.
        service = Robolectric.buildService(KeepAliveService.class).create();
        SettingHelper.setURL(url());
        SettingHelper.setToken("saved");

        // A null intent, which Android passes when it restarts a service, must make the service
        // connect with the saved URL and token.
        service.get().onStartCommand(null, 0, 1);

        assertNotNull(opened.poll(5, TimeUnit.SECONDS));
        assertEquals("saved", received.poll(5, TimeUnit.SECONDS));
    }
}
