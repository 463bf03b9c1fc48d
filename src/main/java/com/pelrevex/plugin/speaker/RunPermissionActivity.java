/*
 * Permission screen that the module opens for a result. The back button returns RESULT_OK with a
 * "respond" extra and closes the screen. The other two buttons send the user to the system's
 * battery-optimization request and to this app's details settings. Every listener is attached in
 * onCreate after setContentView, because findViewById only finds views once the layout is
 * inflated.
 */
package com.pelrevex.plugin.speaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

/**
 * 后台运行权限页面：申请忽略电池优化，打开应用设置页允许后台运行。
 */
public class RunPermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speaker_main);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The module reads this "respond" extra when the result comes back;
                // RunPermissionActivityTest expects it inside the module's logged line.
                intent.putExtra("respond", "权限设置页面已关闭");
                // The result is set before finish so it is what the starting page receives.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        findViewById(R.id.btn_ignore_battery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 不在电池优化白名单中时，请求系统忽略电池优化
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // When the app is already exempt nothing is started, so another tap does not
                // reopen the system request.
                if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    // The package: URI names this app as the one to exempt; the details-settings
                    // intent below uses the same form.
                    startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())));
                }
            }
        });

        findViewById(R.id.btn_permission_run_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开应用详情设置页，允许后台运行
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
            }
        });
    }
}
