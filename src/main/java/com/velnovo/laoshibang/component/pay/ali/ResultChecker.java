package com.velnovo.laoshibang.component.pay.ali;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the RSA sign of an Alipay answer's result part with Alipay's public key: 0 no sign to check,
 * 1 sign check failed, 2 sign checked.
 */
public class ResultChecker {
    public static final int RESULT_INVALID_PARAM = 0;
    public static final int RESULT_CHECK_SIGN_FAILED = 1;
    public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

    /** Alipay's public key (X.509, base64), given with the merchant account. */
    static final String ALIPAY_PUBLIC_KEY = "YOUR_ALIPAY_PUBLIC_KEY";

    private final String rawResult;

    public ResultChecker(String rawResult) {
        this.rawResult = rawResult;
    }

    public int checkSign() {
        String result = AliPayResult.getValue(rawResult, "result");
        // The signed text is everything before &sign_type=, and the sign pairs follow it.
        int end = result == null ? -1 : result.indexOf("&sign_type=");
        String sign = value(result, "sign");
        // Returns 0 when the result part, the sign, or an RSA sign_type is missing.
        if (end < 0 || sign == null || !"RSA".equalsIgnoreCase(value(result, "sign_type"))) {
            return RESULT_INVALID_PARAM;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(ALIPAY_PUBLIC_KEY, Base64.DEFAULT)));
            // SHA1WithRSA over the UTF-8 bytes of the signed text.
            Signature s = Signature.getInstance("SHA1WithRSA");
            s.initVerify(key);
            s.update(result.substring(0, end).getBytes("UTF-8"));
            return s.verify(Base64.decode(sign, Base64.DEFAULT)) ? RESULT_CHECK_SIGN_SUCCEED : RESULT_CHECK_SIGN_FAILED;
        } catch (Exception e) {
            // Any error in the key, the decoding or the verify counts as a failed check, not as no
            // sign.
            return RESULT_CHECK_SIGN_FAILED;
        }
    }

    /** The value of key="..." among the &-separated pairs of result, quotes taken off. */
    private static String value(String result, String key) {
        if (result == null) return null;
        for (String pair : result.split("&")) {
            // Only the first pair with this key is used, and quotes anywhere in the value are
            // dropped.
            if (pair.startsWith(key + "=")) return pair.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }
}
