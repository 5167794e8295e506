// Stand-in for the uni-app host's page instance (the host program hands the real one in):
// it holds the page's Context and prints each global event as one line.
package io.dcloud.feature.uniapp;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class AbsSDKInstance {

    private final Context context;

    public AbsSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        System.out.println(eventName + " " + JSON.toJSONString(params));
    }
}
