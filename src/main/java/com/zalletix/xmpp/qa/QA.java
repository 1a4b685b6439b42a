/*
 * Holds one public string constant, ACTION_PROCESS, and nothing else.
 */
package com.zalletix.xmpp.qa;

public class QA {

    public static String ACTION_PROCESS = "com.zalletix.process";


}
