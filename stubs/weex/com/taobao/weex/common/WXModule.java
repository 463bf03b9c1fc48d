/*
 * Stand-in for the Weex runtime, which no registry reachable here serves: only what SpeakerModule
 * uses. The runtime sets mWXSDKInstance when it creates a module, and hands each Activity result on
 * to onActivityResult.
 */
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
