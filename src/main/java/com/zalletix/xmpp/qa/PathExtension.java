/*
 * Writes a Path as a path element whose attributes carry stroke width, color, id and page id, and
 * whose escaped text is the path value. PathExtensionProvider reads the same attributes back.
 */
package com.zalletix.xmpp.qa;

import android.graphics.Color;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

public class PathExtension implements ExtensionElement {
    Path path;

    public Path getPath() {
        return path;
    }

    public PathExtension(Path path) {
        this.path = path;
    }

    @Override
    public String getElementName() {
        return "path";
    }

    @Override
    public String getNamespace() {
        return "http://zalletix.net/protocol/zalletix#path";
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName()).append(" stroke-width=\"").append(path.strokeWidth).append("\" stroke=\"").append(color2String(path.color)).append("\" id=\"").append(StringUtils.escapeForXML(path.id)).append("\" page-id=\"").append(StringUtils.escapeForXML(path.boardId)).append("\" xmlns=\"").append(getNamespace()).append("\">");
        buf.append(StringUtils.escapeForXML(path.value));
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }

    /**
     * Builds #rrggbb from the red, green and blue channels, each as two lowercase hex digits, and
     * drops alpha. Example: 0xFF0A1B2C gives #0a1b2c, which Color.parseColor reads back as opaque.
     */
    public static String color2String(int color) {
        String R = Integer.toHexString(Color.red(color));
        R = R.length() < 2 ? ('0' + R) : R;
        String B = Integer.toHexString(Color.blue(color));
        B = B.length() < 2 ? ('0' + B) : B;
        String G = Integer.toHexString(Color.green(color));
        G = G.length() < 2 ? ('0' + G) : G;
        return '#' + R + G + B;
    }
}
