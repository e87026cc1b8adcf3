package com.taobao.weex.bridge;

/**
 * Stand-in for the Weex JS callback the host hands to a module method. invoke answers once;
 * invokeAndKeepAlive keeps the callback usable for later answers.
 */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
