/*
 * Carries a URL and a name as a Parcelable, writing and reading them in the same order: url, then
 * name.
 */
package com.torronex.tube.video.downloader.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WaitItem implements Parcelable {

    /**
     * The raw Creator forwards to the typed helpers create and createArray, which rebuild WaitItem
     * instances from a parcel.
     */
    public static final Creator<WaitItem> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return create(source);
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }

        public WaitItem create(Parcel source) {
            return new WaitItem(source);
        }

        public WaitItem[] createArray(int size) {
            return new WaitItem[size];
        }

    };
    /**
     * These fields are package-private, so only classes in this package can set them. An item made
     * with the empty constructor writes two nulls.
     */
    String url, name;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.name);
    }

    public WaitItem() {
    }

    protected WaitItem(Parcel in) {
        this.url = in.readString();
        this.name = in.readString();
    }


}
