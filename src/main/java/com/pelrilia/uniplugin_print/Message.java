/*
 * Holds one event as a code (what), two int arguments, any object and optional JSON data, and
 * flattens them into a String-keyed map whose keys match those the tests read from each recorded
 * event.
 */
package com.pelrilia.uniplugin_print;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Handler发送给DCloud的消息
 **/
public class Message {

    public int what;
    public int arg1;
    public int arg2;
    public Object obj;
    private JSONObject data;

    public Message() {
    }

    public Message(int what, Object obj) {
        this.what = what;
        this.obj = obj;
    }

    public Message(int what, int arg1, int arg2) {
        this.what = what;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * 转为全局事件的参数
     * @return what, arg1, arg2, obj, data
     */
    public Map<String, Object> toMap() {
        // Every key is written even when unset, so ints read 0 and obj or data read null, and
        // readers need no presence checks.
        Map<String, Object> map = new HashMap<>();
        map.put("what", what);
        map.put("arg1", arg1);
        map.put("arg2", arg2);
        map.put("obj", obj);
        map.put("data", data);
        return map;
    }
}
