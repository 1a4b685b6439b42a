/*
 * Callback contract through which WhiteBoardJS hands whiteboard page events to the host as named
 * actions, raw strings or error messages.
 */
package com.velnovo.laoshibang.ui.js;

public interface IODispatcher {
    /**
     * Constant names must match the page's action text exactly, because WhiteBoardJS resolves them
     * with valueOf.
     */
    public enum ACTION {
        callCamera,//:进入拍照
        selectImage,//:通知客户端开始选图
        stopImage,//:通知客户端结束选图
        cancelQA,//():通知客户端退出白板
        boardInit//():白板初始化完毕
    }
    public void dispatchAction(ACTION action);
    public void dispatchString(String value);
    public void dispatchError(String errorMessage);
}
