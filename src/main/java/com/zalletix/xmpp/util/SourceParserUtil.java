/*
 * Maps a device source name to a Chinese label, with a generic mobile-device label as the
 * fallback.
 */
package com.zalletix.xmpp.util;

public class SourceParserUtil {

    public static String getDeviceDescription(String source){
        String description;
        try {
            // valueOf needs the exact lowercase constant name. Unknown names throw, and the catch
            // then picks the fallback.
            Source s = Source.valueOf(source);
            switch (s){
                case android:
                    description = "安卓手机";
                    break;
                case ios:
                    description = "IPhone";
                    break;
                case pc:
                    description = "电脑";
                    break;
                default:
                    description = "移动设备";
                    break;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            description = "移动设备";
        }

        return description;
    }


    enum Source{
        android,ios,pc;
    }
}
