/*
 * Carries a command type and a uid across processes as a Parcelable. writeToParcel and
 * createFromParcel must keep the same field order.
 */
package com.velnovo.mediaservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A command for MediaService, sent as the "command" extra: type 1 registers uid with the IM
 * proxy, type 2 calls uid.
 */
public class MediaCmd implements Parcelable {

    int type;
    /**
     * Stays 0 unless setUid is called.
     */
    int uid;

    public MediaCmd(int type) {
        this.type = type;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public static final Creator<MediaCmd> CREATOR =
            new Creator<MediaCmd>() {
        @Override
        public MediaCmd createFromParcel(Parcel source) {
            // Reads type first and then uid, the order writeToParcel writes them.
            MediaCmd cmd = new MediaCmd(source.readInt());
            cmd.uid = source.readInt();
            return cmd;
        }

        @Override
        public MediaCmd[] newArray(int size) {
            return new MediaCmd[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are carried.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(uid);
    }
}
