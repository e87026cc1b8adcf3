/*
 * Empty subclass that takes all payment callback handling from the DCloud Weixin base activity.
 */
package com.belneto.keyboard.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
