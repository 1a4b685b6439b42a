/*
 * Message subtype that adds no fields or methods of its own.
 */
package com.velnovo.laoshibang.datastructure;

public class AnswerMessage extends Message{
	
}
