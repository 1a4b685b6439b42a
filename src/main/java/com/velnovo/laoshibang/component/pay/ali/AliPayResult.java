package com.velnovo.laoshibang.component.pay.ali;

/**
 * Reads the parts of an Alipay answer: resultStatus={..};memo={..};result={..}.
 */
public class AliPayResult {
    private final String rawResult;

    public AliPayResult(String rawResult) {
        this.rawResult = rawResult;
    }

    public String getResultStatus() {
        return getValue(rawResult, "resultStatus");
    }

    /** The text between the braces of key={...}; null when the key is absent. */
    static String getValue(String raw, String key) {
        if (raw == null) return null;
        String prefix = key + "={";
        for (int i = raw.indexOf(prefix); i >= 0; i = raw.indexOf(prefix, i + 1)) {
            // A match counts only at the start or right after ';', so the key name inside another
            // value is skipped.
            if (i == 0 || raw.charAt(i - 1) == ';') {
                int start = i + prefix.length();
                int end = raw.indexOf("};", start);
                // The last part has no trailing ';', so its closing brace is the last one.
                if (end < 0) end = raw.lastIndexOf('}');
                return end < start ? null : raw.substring(start, end);
            }
        }
        return null;
    }
}
