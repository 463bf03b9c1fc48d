/*
 * Drives the permission screen the way the module uses it. The first test opens the screen through
 * gotoNativePage and builds it from the intent started for a result. It then presses back, passes
 * the result to onActivityResult and checks the line the module logs. The second test presses each
 * settings button and checks the intent started. It then marks the app exempt from battery
 * optimization and shows that the battery button starts nothing.
 */
package com.pelrevex.plugin.speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RunPermissionActivityTest {

    @Test
    public void gotoNativePageOpensTheScreenWhoseBackButtonRespondsToTheModule() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        SpeakerModule module = new SpeakerModule();
        module.mWXSDKInstance = new WXSDKInstance(page);

        module.gotoNativePage();
        // Robolectric records started activities instead of launching them, so the test takes the
        // recorded intent and request code.
        ShadowActivity.IntentForResult opened = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(SpeakerModule.REQUEST_CODE, opened.requestCode);
        assertEquals(RunPermissionActivity.class.getName(), opened.intent.getComponent().getClassName());

        // Building the screen from that intent gives it as the module would have opened it.
        RunPermissionActivity screen = Robolectric.buildActivity(RunPermissionActivity.class, opened.intent).setup().get();
        screen.findViewById(R.id.btn_back).performClick();
        // Pressing back sets the result and finishes the screen.
        assertTrue(screen.isFinishing());
        module.onActivityResult(opened.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The module's log line joins its prefix with the "respond" extra; the check reads the
        // first entry under that tag.
        assertEquals("原生页面返回----权限设置页面已关闭", ShadowLog.getLogsForTag("onActivityResult").get(0).msg);
    }

    @Test
    public void buttonsOpenTheBatteryAndBackgroundSettings() {
        RunPermissionActivity screen = Robolectric.buildActivity(RunPermissionActivity.class).setup().get();
        // Both settings intents must name this app through a package: URI.
        String data = "package:" + screen.getPackageName();

        screen.findViewById(R.id.btn_ignore_battery).performClick();
        Intent battery = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals(data, battery.getDataString());

        screen.findViewById(R.id.btn_permission_run_background).performClick();
        Intent background = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, background.getAction());
        assertEquals(data, background.getDataString());

        // Once the app is exempt, the battery button asks no more.
        shadowOf((PowerManager) screen.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(screen.getPackageName(), true);
        screen.findViewById(R.id.btn_ignore_battery).performClick();
        // null means no activity was started.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
