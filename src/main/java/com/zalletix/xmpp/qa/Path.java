/*
 * Carries one stroke's width, colour, id, board id and value between components through a Parcel.
 * writeToParcel and CREATOR must keep the same field order, because the Parcel stores values
 * without names.
 */
package com.zalletix.xmpp.qa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One whiteboard stroke as carried by the path element: value is the Base64 stroke data.
 */
public class Path implements Parcelable {
    int strokeWidth;
    int color;
    String id;
    String boardId;
    String value;

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBoardId() {
        return boardId;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is two ints, then id, boardId and value; a new field must be added at the same
        // position in createFromParcel, or every later field is read from the wrong slot.
        dest.writeInt(strokeWidth);
        dest.writeInt(color);
        dest.writeString(id);
        dest.writeString(boardId);
        dest.writeString(value);
    }

    public static final Creator<Path> CREATOR = new Creator<Path>() {
        @Override
        public Path createFromParcel(Parcel in) {
            // Built with the default constructor and filled field by field, mirroring the write
            // order.
            Path path = new Path();
            path.strokeWidth = in.readInt();
            path.color = in.readInt();
            path.id = in.readString();
            path.boardId = in.readString();
            path.value = in.readString();
            return path;
        }

        @Override
        public Path[] newArray(int size) {
            // Used by Parcel when reading arrays; the slots start as null.
            return new Path[size];
        }
    };
}
