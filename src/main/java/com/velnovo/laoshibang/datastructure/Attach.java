package com.velnovo.laoshibang.datastructure;

/**
 * A question's attachment: the chat attachment type and id, plus where the file is locally and
 * after upload.
 */
public class Attach extends com.zalletix.xmpp.qa.Attach {
	String netPath;
	String localPath;

	public void setType(Type type) {
		// type is the field inherited from the chat Attach class; this setter makes it writable.
		this.type = type;
	}

	public String getNetPath() {
		return netPath;
	}

	public void setNetPath(String netPath) {
		this.netPath = netPath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
}
