// Stand-in for the Tencent XG push SDK's XGPushTextMessage.
package com.tencent.android.tpush;

/**
 * Unlike the SDK's, only content has a getter.
 */
public class XGPushTextMessage {
    private final String title, content, customContent;

    XGPushTextMessage(String title, String content, String customContent) {
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "XGPushTextMessage [title=" + title + ", content=" + content + ", customContent=" + customContent + "]";
    }
}
