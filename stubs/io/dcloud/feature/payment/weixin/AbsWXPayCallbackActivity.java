package io.dcloud.feature.payment.weixin;

import android.app.Activity;

/**
 * Plain stand-in for the uni-app WeChat payment callback activity (WeChat's service can't be had).
 */
public class AbsWXPayCallbackActivity extends Activity {
}
