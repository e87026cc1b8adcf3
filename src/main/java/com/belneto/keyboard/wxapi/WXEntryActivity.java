/*
 * Empty subclass that takes all OAuth callback handling from the DCloud Weixin base activity.
 */
package com.belneto.keyboard.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
