/*
 * Stand-in for the Weex runtime, which no registry reachable here serves: only what SpeakerModule
 * uses. In an app the runtime makes one instance per page, on the page's Context.
 */
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
