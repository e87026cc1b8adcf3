/*
 * Calls ClipBoardUtil.requestBackgroundPopupPermission with FloatKeyboard's static context
 * whenever the task runs.
 */
package com.privalix.inputmethod;

class PopupPermissionTask implements Runnable {
    private final Object owner;
    PopupPermissionTask(Object owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ClipBoardUtil.requestBackgroundPopupPermission(FloatKeyboard.mContext);
    }
}
