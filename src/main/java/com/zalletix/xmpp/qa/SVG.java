/*
 * Parcelable carrier for an SVG text value and a sender string, so it can pass between Android
 * components. ELEMENT and NAMESPACE name its XML element, and SVG_ACTION is a further string
 * constant.
 */
package com.zalletix.xmpp.qa;

import android.os.Parcel;
import android.os.Parcelable;

public class SVG implements Parcelable {

    public static final String ELEMENT = "svg";
    public static final String NAMESPACE = "http://zalletix.net/protocol/zalletix#svg";

    /**
     * Protected and in this package, so SVGExtensionProvider assigns it directly.
     */
    protected String value;

    public SVG() {
    }

    public SVG(String value) {
        this.value = value;
    }

    private String from;

    public String getValue() {
        return value;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel: value first, then from.
        dest.writeString(value);
        dest.writeString(from);
    }

    public static final Parcelable.Creator<SVG> CREATOR = new Parcelable.Creator<SVG>() {

        @Override
        public SVG createFromParcel(Parcel source) {
            SVG svg = new SVG();
            svg.value = source.readString();
            svg.from = source.readString();
            return svg;
        }

        @Override
        public SVG[] newArray(int size) {
            return new SVG[size];
        }

    };

    public static final String SVG_ACTION = "com.zalletix.svg";
}
