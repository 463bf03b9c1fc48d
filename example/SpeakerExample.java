/*
 * Example: plays the host's part for the plug-in, and no more. As the Weex runtime it makes a
 * WXSDKInstance on a page and a SpeakerModule on it and calls the module's methods; as Android
 * (Robolectric) it hands each intent that the module sends to KeepAliveService and the permission
 * screen's result back to the module, and gives each clip a length. Run it by the README's command
 * against the stand-in push server (stubs/server); it is not part of the test run.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.pelrevex.plugin.speaker.R;
import com.pelrevex.plugin.speaker.RunPermissionActivity;
import com.pelrevex.plugin.speaker.SpeakerModule;
import com.pelrevex.plugin.speaker.service.KeepAliveService;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric supplies the Android side, so the module runs in a plain JVM with the shadows
 * standing in for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // Every clip reports 300 ms, so VoiceSpeaker's sleeps are real and short even though no
        // audio plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Application android = RuntimeEnvironment.getApplication();

        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        SpeakerModule module = new SpeakerModule();
        // gotoNativePage later starts its screen from this page, which is where the example looks
        // for the recorded start.
        module.mWXSDKInstance = new WXSDKInstance(page);

        // An empty URL is refused with a result and no service start, so only the next call leaves
        // an intent to deliver.
        System.out.println("startSpeaker(\"\") -> " + module.startSpeaker(""));
        // Can be changed with -Dspeaker.url; the default matches a push server started on port
        // 8765.
        String url = System.getProperty("speaker.url", "ws://127.0.0.1:8765/speaker");
        System.out.println("startSpeaker(" + url + ") -> " + module.startSpeaker(url));
        // Robolectric starts no services by itself, so this takes the intent startSpeaker queued
        // and runs create and onStartCommand, as Android would.
        ServiceController<KeepAliveService> service = Robolectric.buildService(KeepAliveService.class, shadowOf(android).getNextStartedService()).create().startCommand(0, 1);

        System.out.println("setToken -> " + module.setToken(System.getProperty("speaker.token", "example-token")));
        // The token's intent goes to the same controller, so the running service instance handles
        // it.
        service.withIntent(shadowOf(android).getNextStartedService()).startCommand(0, 2);

        long seconds = Long.getLong("speaker.seconds", 60);
        System.out.println("connected for " + seconds + " s: type messages at the push server");
        // The test thread blocks here while the socket and playback threads work; messages typed
        // at the server are played during this window. The length can be changed with
        // -Dspeaker.seconds.
        Thread.sleep(seconds * 1000);

        module.gotoNativePage();
        ShadowActivity.IntentForResult opened = shadowOf(page).getNextStartedActivityForResult();
        // The screen is built from the intent the module started, and pressing back produces the
        // result handed over below.
        RunPermissionActivity screen = Robolectric.buildActivity(RunPermissionActivity.class, opened.intent).setup().get();
        screen.findViewById(R.id.btn_back).performClick();
        module.onActivityResult(opened.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        System.out.println("stopSpeaker -> " + module.stopSpeaker());
        // Destroys the service only if stopSpeaker asked Android to stop it.
        if (shadowOf(android).getNextStoppedService() != null) {
            service.destroy();
        }
        // Leaves a second for work on other threads, such as the socket closing, before the test
        // ends.
        Thread.sleep(1000);
    }
}
