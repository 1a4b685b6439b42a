// Stand-in for the Tencent XG push SDK's XGPushRegisterResult.
package com.tencent.android.tpush;

/**
 * Unlike the SDK's, carries only token and account.
 */
public class XGPushRegisterResult {
    private final String token, account;

    XGPushRegisterResult(String token, String account) {
        this.token = token;
        this.account = account;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "XGPushRegisterResult [token=" + token + ", account=" + account + "]";
    }
}
