/*
 * Package-private constants for the media service: a debug flag, a version, the proxy address and
 * port, and a channel count.
 */
package com.velnovo.mediaservice;

public class Config {
	
	static final boolean ISDEBUG = true;

    static final String VERSION = "0.0.1";

    static final String PROXY_SERVER = "203.0.113.10";

    static final int SERVER_PORT = 110;

    static final int CHANNEL_NUM = 1;

}
