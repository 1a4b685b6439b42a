// Stand-in for the WeChat SDK's BaseResp (com.tencent.mm.sdk, libammsdk).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;

    public abstract int getType();
}
