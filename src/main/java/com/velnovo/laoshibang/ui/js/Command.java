/*
 * Builds the JSON command strings sent to the whiteboard page, each shaped as an action name plus
 * a param object. Every builder writes the param body by hand and formats it into one shared
 * template, and the JSType constants supply the action names through toString.
 */
package com.velnovo.laoshibang.ui.js;

import org.json.JSONObject;

public class Command {
    public enum WebRtcType {
        offer,
        answer,
        candidate,
        bye
    }
    public enum MessageType {
        rtc,
        svg,
        file,
        queue
    }
    public enum JSType {
        svg,
        percent,
        image,
        updateMsg,
        endAnswer,
        beginAnswer,
        question
    }
    /**
     * Template where %1$s becomes the action name and %2$s the text inside the param braces, so
     * builders must supply comma-separated key:value pairs without outer braces.
     */
    private static String COMMAND_BASE = "{\"action\":\"%1$s\",\"param\":{%2$s}}";
    public static String buildSVGCommand(String content) {
        StringBuffer sb = new StringBuffer("\"value\":");
        // quote adds the surrounding double quotes and escapes quotes, backslashes and control
        // characters, so any SVG markup stays a single JSON string.
        sb.append(JSONObject.quote(content));
        return String.format(COMMAND_BASE, JSType.svg.toString(), sb.toString());
    }
    public static String buildProgressCommand(String progress) {
        StringBuffer sb = new StringBuffer("\"value\":");
        // progress is inserted unquoted and must already be JSON value text; "42" yields
        // {"action":"percent","param":{"value":42}}.
        sb.append(progress);
        return String.format(COMMAND_BASE, JSType.percent.toString(), sb.toString());
    }
    public static String buildImageCommand(String url,String base64data) {
        StringBuffer sb = new StringBuffer("\"url\":\"");
        // url and base64data are copied verbatim between quotes, so the output parses only if
        // neither contains a quote or backslash.
        sb.append(url).append("\",");
        sb.append("\"dataUrl\":\"").append(base64data).append("\"");
        return String.format(COMMAND_BASE, JSType.image.toString(), sb.toString());
    }
    public static String buildQueueCommand(JSONObject obj) {
        StringBuffer sb = new StringBuffer("\"count\":");
        // optInt gives 0 and optString an empty string for missing keys; count 5, currentPosition
        // 2, subject math yields param {"count":5,"currentPosition":2,"subject":"math"} under
        // action updateMsg.
        sb.append(obj.optInt("count")).append(",\"currentPosition\":").append(obj.optInt("currentPosition"))
            .append(",\"subject\":\"").append(obj.optString("subject")).append("\"");
        return String.format(COMMAND_BASE, JSType.updateMsg.toString(), sb.toString());
    }
    public static String buildBeginAnswerCommand(String teacherName) {
        StringBuffer sb = new StringBuffer("\"teacherName\":");
        sb.append(JSONObject.quote(teacherName));
        return String.format(COMMAND_BASE, JSType.beginAnswer.toString(), sb.toString());
    }
    public static String buildEndAnswerCommand() {
        // The result is {"action":"endAnswer","param":{"param":""}}.
        return String.format(COMMAND_BASE, JSType.endAnswer.toString(),"\"param\":\"\"");
    }

    public static String buildQuestionCommand(String url,String base64data,String content) {
        StringBuffer sb = new StringBuffer("\"url\":\"");
        sb.append(url).append("\",");
        sb.append("\"dataUrl\":\"").append(base64data).append("\",");
        // Only content is escaped here; url and dataUrl are copied as they are, as in
        // buildImageCommand.
        sb.append("\"content\":").append(JSONObject.quote(content));
        return String.format(COMMAND_BASE, JSType.question.toString(), sb.toString());
    }
}
