/*
 * Wraps a uni-app SDK instance so callers can build Message objects and push them to the script
 * side as global events, all under one fixed event name.
 */
package com.pelrilia.uniplugin_print;

import io.dcloud.feature.uniapp.AbsSDKInstance;

/**
 * 向DCloud发送全局事件的处理类
 **/
public class Handler {

    /**
     * Every message is fired under this single name, so listeners on the script side must
     * subscribe to it.
     */
    private final String EVENT_CATEGORY="HUBERBUY_EVENT";

    private AbsSDKInstance mUniSDKInstance;
    public Handler(AbsSDKInstance uniSDKInstance){
        mUniSDKInstance=uniSDKInstance;
    }

    /**
     * 获取Message
     * @param state 消息状态
     * @param data 消息数据
     * @return Message
     */
    public Message obtainMessage(int state, Object data){
        return new Message(state,data);
    }

    public Message obtainMessage(int state, int arg1,int arg2){
        return new Message(state, arg1,arg2);
    }


    /**
     * 发送消息
     * @param message 消息体
     */
    public final void sendMessage(Message message){
        // The SDK receives the message in its map form.
        mUniSDKInstance.fireGlobalEventCallback(EVENT_CATEGORY,message.toMap());
    }


}
