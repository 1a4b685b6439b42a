/*
 * Holds an oppositeID and oppositeName pair with getters and setters, and implements Parcelable
 * with describeContents returning 0.
 */
package com.velnovo.laoshibang.datastructure;

import android.os.Parcel;
import android.os.Parcelable;

public class ConnectData implements Parcelable{
	
	String oppositeID;
	String oppositeName;
	
	public String getOppositeID() {
		return oppositeID;
	}
	public void setOppositeID(String oppositeID) {
		this.oppositeID = oppositeID;
	}
	public String getOppositeName() {
		return oppositeName;
	}
	public void setOppositeName(String oppositeName) {
		this.oppositeName = oppositeName;
	}
	
	/*
	 * code following are actually design for Parcelable
	 */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Parcelable.Creator<ConnectData> CREATOR = new Parcelable.Creator<ConnectData>() {
		// createFromParcel reads nothing from the source and returns a new ConnectData whose two
		// fields are null.
		public ConnectData createFromParcel(Parcel source) {
			ConnectData cd = new ConnectData();
			return cd;
		}

		public ConnectData[] newArray(int size) {
			return new ConnectData[size];
		}
	};

}
