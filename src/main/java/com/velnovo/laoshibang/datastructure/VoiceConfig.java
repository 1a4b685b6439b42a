/*
 * Serializable holder of an ip, a port and a voiceId; ip and port can only be written, while
 * voiceId can be both written and read.
 */
package com.velnovo.laoshibang.datastructure;

import java.io.Serializable;

public class VoiceConfig implements Serializable {
	private String ip;
	private int port;
	private int voiceId;

	public void setIp(String ip) { this.ip = ip; }
	public void setPort(int port) { this.port = port; }
	public int getVoiceId() { return voiceId; }
	public void setVoiceId(int voiceId) { this.voiceId = voiceId; }
}
