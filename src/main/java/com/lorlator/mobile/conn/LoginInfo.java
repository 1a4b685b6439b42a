package com.lorlator.mobile.conn;

/**
 * Login details handed to the media server on prepare.
 */
public class LoginInfo {
    /**
     * Plain public fields with no checks; the cookie array is kept as it was assigned.
     */
    public int uid;
    public int sid;
    public int subSid;
    public byte[] cookie;
    public int timestamp;
    public int cookieKeyVer;
    public byte netType;
}
