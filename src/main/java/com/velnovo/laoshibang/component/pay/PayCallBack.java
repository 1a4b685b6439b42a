/*
 * Receives the PayResult, a numeric code plus a message, from a payment backend.
 */
package com.velnovo.laoshibang.component.pay;

public interface PayCallBack {
    void onResult(PayResult payResult);
}
