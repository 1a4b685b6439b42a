package com.velnovo.laoshibang.component.pay;

/**
 * Outcome of one pay attempt: 1 paid, 2 confirming, 3 failed, 4 sign check failed, 5 no wallet app,
 * 6 cancelled, 7 bad order data.
 */
public class PayResult {
    /**
     * One of the codes 1 to 7 listed above; nothing here checks the range.
     */
    private final int code;
    private final String msg;

    public PayResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
