/*
 * Holds a media entry's date, parent, type, duration, id and file list, and can be serialized.
 * Equality compares duration, date, type and parent, with a null matching only a null. hashCode
 * mixes the same four fields, so equal objects hash alike, and id and files play no part. Ordering
 * uses duration only.
 */
package com.torronex.tube.video.downloader.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Type implements Serializable, Comparable<Type> {
    public String date, parent, type;
    public Long duration;
    public int id;
    public ArrayList<String> files = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Type type = (Type) o;

        if (duration != null ? !duration.equals(type.duration) : type.duration != null) return false;
        if (date != null ? !date.equals(type.date) : type.date != null) return false;
        if (this.type != null ? !this.type.equals(type.type) : type.type != null) return false;
        return parent != null ? parent.equals(type.parent) : type.parent == null;

    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier chain over date, type, duration and parent, and each null
        // field adds 0.
        int result = date != null ? date.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        // A null duration counts as 0, as equals accepts null; the shift folds the high 32 bits
        // into the low ones.
        result = 31 * result + (duration != null ? (int) (duration ^ (duration >>> 32)) : 0);
        result = 31 * result + (parent != null ? parent.hashCode() : 0);
        return result;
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
     * Both durations must be non-null. Two entries can compare as 0 here and still be unequal when
     * their date, type or parent differ.
     */
    @Override
    public int compareTo(Type another) {
        return duration.compareTo(another.duration);
    }
}
