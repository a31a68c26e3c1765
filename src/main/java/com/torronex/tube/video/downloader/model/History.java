/*
 * Stores a page's title and URL with an id and a count, and passes it between Android components
 * as a Parcelable. The parcel carries id, title and url, in that order. Count is not written, so a
 * History rebuilt from a parcel has count 0.
 */
package com.torronex.tube.video.downloader.model;

import android.os.Parcel;
import android.os.Parcelable;

public class History implements Parcelable {
    /**
     * The raw Creator forwards createFromParcel and newArray to the typed helpers create and
     * createArray, which is why the unchecked warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    public static final Creator<History> CREATOR = new Creator() {
        public History create(Parcel source) {
            return new History(source);
        }

        public History[] createArray(int size) {
            return new History[size];
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return create(source);
        }
    };
    public int id;
    public String title;
    public String url;
    private int count = 0;

    public History() {
    }

    /**
     * Sets title, url and count, and leaves id at 0 until it is assigned.
     */
    public History(String title, String url, int count) {
        super();
        this.title = title;
        this.url = url;
        this.count = count;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them, so changing one side without
     * the other misreads the parcel.
     */
    protected History(Parcel in) {
        id = in.readInt();
        title = in.readString();
        url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(url);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

}
