package com.velnovo.laoshibang.datastructure;

/**
 * This class describes a message for question.
 */
public class QaMessage extends Message
{
}
