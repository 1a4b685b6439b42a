/*
 * Base type with a private id, a long date and content text. QaMessage extends it.
 */
package com.velnovo.laoshibang.datastructure;

public class Message
{
	private String id;
	private long date;
	private String content;
}
