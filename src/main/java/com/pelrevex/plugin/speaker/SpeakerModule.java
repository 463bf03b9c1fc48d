/*
 * Gives a Weex page four script-callable methods: startSpeaker, setToken and stopSpeaker drive
 * KeepAliveService through intents, and gotoNativePage opens RunPermissionActivity for a result.
 * The first two check their argument, then start the service with the value and an operation tag
 * that its onStartCommand dispatches on. Each of those three returns a JSON object whose "result"
 * key holds a status text. The permission page's reply comes back through onActivityResult,
 * matched by REQUEST_CODE.
 */
package com.pelrevex.plugin.speaker;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.pelrevex.plugin.speaker.common.SettingKey;
import com.pelrevex.plugin.speaker.service.KeepAliveService;

public class SpeakerModule extends WXModule {
    public static final int REQUEST_CODE = 1000;

    @JSMethod(uiThread = false)
    public JSONObject startSpeaker(String url) {
        Log.d("startSpeaker", "url = " + url);
        JSONObject result = new JSONObject();
        // Without a context nothing is put, so the caller gets an empty object.
        if (mWXSDKInstance.getContext() != null) {
            if (TextUtils.isEmpty(url)) {
                result.put("result", "url不能为空");
            } else if (!url.matches("^ws[s]?://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]$")) {
                result.put("result", "webSocket地址格式错误");
            } else {
                Intent intent = new Intent(mWXSDKInstance.getContext(), KeepAliveService.class);
                intent.putExtra(SettingKey.URL, url);
                intent.putExtra(KeepAliveService.OPERATION_EXTRA, KeepAliveService.OPERATION_START);
                mWXSDKInstance.getContext().startService(intent);
                // Reports only that the intent was sent; the service connects later.
                result.put("result", "播放语音服务已启动");
            }
        }

        return result;
    }

    @JSMethod(uiThread = false)
    public JSONObject setToken(String token) {
        Log.d("setToken", "token received");
        JSONObject result = new JSONObject();
        if (mWXSDKInstance.getContext() != null) {
            if (TextUtils.isEmpty(token)) {
                result.put("result", "token不能为空");
            } else {
                Intent intent = new Intent(mWXSDKInstance.getContext(), KeepAliveService.class);
                intent.putExtra(SettingKey.TOKEN, token);
                intent.putExtra(KeepAliveService.OPERATION_EXTRA, KeepAliveService.OPERATION_TOKEN);
                mWXSDKInstance.getContext().startService(intent);
                result.put("result", "setToken成功");
            }
        }

        return result;
    }

    @JSMethod(uiThread = false)
    public JSONObject stopSpeaker() {
        JSONObject result = new JSONObject();
        if (mWXSDKInstance.getContext() != null) {
            Intent intent = new Intent(mWXSDKInstance.getContext(), KeepAliveService.class);
            // Stopping the service runs its onDestroy, which closes the socket.
            mWXSDKInstance.getContext().stopService(intent);
            result.put("result", "播放语音服务已关闭");
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a REQUEST_CODE result with a "respond" extra is handled here; all else goes to the
        // superclass.
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("respond")) {
            Log.e("onActivityResult", "原生页面返回----" + data.getStringExtra("respond"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @JSMethod(uiThread = true)
    public void gotoNativePage() {
        // startActivityForResult needs an Activity, so any other context does nothing.
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mWXSDKInstance.getContext(), RunPermissionActivity.class);
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
