/*
 * Moves a page's type, id, url, width and height between components through a Parcel, writing
 * three strings and then two ints; CREATOR reads them back in that same order.
 */
package com.zalletix.xmpp.qa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A whiteboard page: type is "whiteboard" or "photo" (with the photo's url), id is the page id.
 */
public class Slide implements Parcelable {
    String type;
    String id;
    String url;
    /**
     * Width and height stay 0 unless they are set.
     */
    int width;
    int height;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout: createFromParcel must read exactly these five values in
        // this order, or the ints and strings shift into the wrong fields.
        dest.writeString(type);
        dest.writeString(id);
        dest.writeString(url);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Creator<Slide> CREATOR = new Creator<Slide>() {
        @Override
        public Slide createFromParcel(Parcel in) {
            // A null type, id or url written here comes back as null.
            Slide slide = new Slide();
            slide.type = in.readString();
            slide.id = in.readString();
            slide.url = in.readString();
            slide.width = in.readInt();
            slide.height = in.readInt();
            return slide;
        }

        @Override
        public Slide[] newArray(int size) {
            return new Slide[size];
        }
    };
}
