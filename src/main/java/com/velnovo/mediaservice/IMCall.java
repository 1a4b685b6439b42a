/*
 * Parcelable record of an IM call (type, caller, callee and group id), filled by
 * JniManager.onStartIMCall and sent as a Message object.
 */
package com.velnovo.mediaservice;

import android.os.Parcel;
import android.os.Parcelable;

public class IMCall implements Parcelable {
        
    int type;
    int from;
    int to;
    int sid;
    
    public static final Creator<IMCall> CREATOR =
            new Creator<IMCall>() {
        @Override
        public IMCall createFromParcel(Parcel source) {
            IMCall bean = new IMCall();
            // Fields are read in the same order writeToParcel writes them; changing either order
            // without the other mixes up the values.
            bean.type = source.readInt();
            bean.from = source.readInt();
            bean.to = source.readInt();
            bean.sid = source.readInt();
            return bean;
        }

        @Override
        public IMCall[] newArray(int size) {
            return new IMCall[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(from);
        dest.writeInt(to);
        dest.writeInt(sid);
    }

}
