package com.taobao.weex;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Stand-in for the Weex/uni-app host's page instance: the Context the page runs in, and rewriteUri,
 * which maps a page path to a file: Uri inside the app's files folder.
 */
public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public Uri rewriteUri(Uri uri, String type) {
        return Uri.fromFile(new File(mContext.getFilesDir(), uri.getPath()));
    }
}
