/*
 * Turns an arriving stroke back into an NBPath by copying its attributes and reading the Base64
 * payload.
 */
package com.mj.notebook;

import java.nio.ByteBuffer;

/**
 * A stroke as it arrives: its attributes and the Base64 of PathExtension's binary form.
 */
public class NBPathBase64 implements NBDataEncrypt {
	private String id, boardId, data;
	private int color, strokeWidth;

	@Override
	public NBData decode() {
		// ByteBuffer reads big-endian by default, the same order PathExtension writes.
		ByteBuffer bb = ByteBuffer.wrap(Base64.decode(data));
		NBPath p = new NBPath();
		p.id = id;
		p.setBoardId(boardId);
		p.color = color;
		p.size = strokeWidth;
		// The first two floats are the sender's page width and height; fewer than 8 bytes throws
		// BufferUnderflowException.
		p.bitmapW = bb.getFloat();
		p.bitmapH = bb.getFloat();
		// Then x,y pairs; fewer than 8 leftover bytes are ignored.
		while (bb.remaining() >= 8) {
			p.addPoint(bb.getFloat(), bb.getFloat());
		}
		return p;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public void setBoardId(String boardId) {
		this.boardId = boardId;
	}

	public void setData(String data) {
		this.data = data;
	}
}
