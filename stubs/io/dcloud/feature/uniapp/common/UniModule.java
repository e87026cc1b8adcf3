package io.dcloud.feature.uniapp.common;

import com.taobao.weex.common.WXModule;

/**
 * Stand-in for the uni-app module base class; it carries the same host fields as WXModule.
 */
public class UniModule extends WXModule {
}
