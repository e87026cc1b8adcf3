package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

/**
 * Stand-in for the uni-app JS callback; the same contract as JSCallback, so one host callback
 * serves both kinds of module method.
 */
public interface UniJSCallback extends JSCallback {
}
