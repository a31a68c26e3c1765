/*
 * Holds one media entry's date, parent, type, duration, id and file names, and can be serialized.
 * Equality and hashing use date alone, while ordering uses duration. So two entries with the same
 * date are equal even when they sort apart.
 */
package com.torronex.tube.video.downloader.model;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;

public class FileType implements Serializable, Comparable<FileType> {
    public String date, parent, type;
    public Long duration;
    public int id;
    public ArrayList<String> files = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileType type = (FileType) o;

        return date != null ? date.equals(type.date) : type.date == null;

    }

    @Override
    public int hashCode() {
        return date != null ? date.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Type{" +
                "date='" + date + '\'' +
                ", duration=" + duration +
                ", parent='" + parent + '\'' +
                ", type='" + type + '\'' +
                '}';
    }

    /**
     * Both durations must be non-null, since Long.compareTo works on the unboxed values. A
     * duration of 5 against 12 sorts first.
     */
    @Override
    public int compareTo(@NonNull FileType another) {
        return duration.compareTo(another.duration);
    }
}
