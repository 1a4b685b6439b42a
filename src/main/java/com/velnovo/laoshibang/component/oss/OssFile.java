/*
 * Describes one upload: the source path, an optional object key, and a type whose extension and
 * MIME type OssCenter puts into the key and the Content-Type.
 */
package com.velnovo.laoshibang.component.oss;

/** A local file to put in the object store under key. */
public class OssFile {
	public enum Type {
		image_jpg(".jpg", "image/jpeg"), image_png(".png", "image/png"), audio_amr(".amr", "audio/amr");
		final String ext, mime;
		Type(String ext, String mime) { this.ext = ext; this.mime = mime; }
	}

	private String src, key;
	/**
	 * JPEG unless setType is called.
	 */
	private Type type = Type.image_jpg;

	public String getSrc() { return src; }
	public void setSrc(String src) { this.src = src; }
	public Type getType() { return type; }
	public void setType(Type type) { this.type = type; }
	/**
	 * A null key makes OssCenter generate one from the date and a random UUID.
	 */
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
}
