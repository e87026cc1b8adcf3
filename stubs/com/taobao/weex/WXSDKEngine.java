package com.taobao.weex;

import com.taobao.weex.common.WXModule;

/**
 * Stand-in for the Weex engine; only its module base that the host destroys with the page.
 */
public class WXSDKEngine {
    public abstract static class DestroyableModule extends WXModule {
        public abstract void destroy();
    }
}
