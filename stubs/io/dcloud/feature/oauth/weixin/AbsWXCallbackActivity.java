package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

/**
 * Plain stand-in for the uni-app WeChat sign-in callback activity (WeChat's service can't be had).
 */
public class AbsWXCallbackActivity extends Activity {
}
