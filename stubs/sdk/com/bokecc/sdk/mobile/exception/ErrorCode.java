// Stand-in for the CC (bokecc) video SDK's ErrorCode: the codes the app reads.
package com.bokecc.sdk.mobile.exception;

public enum ErrorCode {
    INVALID_REQUEST(103), NETWORK_ERROR(104), PROCESS_FAIL(105);

    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    public int Value() {
        return value;
    }
}
