/*
 * Holds one download's record (id, type and status strings, folder, file name, extension,
 * progress, url, timestamp and byte counts) as a mutable bean that can be passed in a Parcel.
 * Equality and hashing use only the url, so two records for the same url count as one item in list
 * lookups, removals and hash sets. The nested comparators sort these records by timestamp, by file
 * name or by status group. Each of them casts both of its arguments to this class.
 */
package com.torronex.tube.video.downloader.down;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadItem implements Parcelable {
    private long id;
    private String type;
    private String status;
    private String path;
    private String filename;
    /**
     * Percent value for the list row. The adapter draws 0 to 100 on its progress bar and handles
     * -1 apart, showing the bar without setting any value.
     */
    private int progress;
    private String url;
    private String ext;
    /**
     * There is no getter for this field. The date and status comparators read it directly, and
     * only setTimestamp and the Parcel constructor write it.
     */
    private long timestamp;
    /**
     * The list row shows downloadedBytes over this value, each formatted by the adapter's size
     * helper.
     */
    private long totalBytes;
    private long downloadedBytes;

    public DownloadItem() {

    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }


    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadItem that = (DownloadItem) o;

        // Equality rests on url alone. This record's url must be non-null; the other's may be
        // null, and then String.equals returns false.
        return url.equals(that.url);

    }

    @Override
    public int hashCode() {
        // Matches equals: items with the same url hash alike.
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "DownloadItem{" +
                "filename='" + filename + '\'' +
                ", id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", status='" + status + '\'' +
                ", path='" + path + '\'' +
                ", ext='" + ext + '\'' +
                ", progress=" + progress +
                ", url='" + url + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because the Parcel holds only longs, ints and strings, with no file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Fields are written in a fixed order that the Parcel constructor reads back one for one.
        // Adding or reordering a field means changing both methods together, or values land in the
        // wrong fields.
        parcel.writeLong(id);
        parcel.writeString(type);
        parcel.writeString(status);
        parcel.writeString(path);
        parcel.writeString(filename);
        parcel.writeString(ext);
        parcel.writeInt(progress);
        parcel.writeString(url);
        parcel.writeLong(timestamp);
        parcel.writeLong(totalBytes);
        parcel.writeLong(downloadedBytes);
    }

    protected DownloadItem(Parcel in) {
        // Reads in exactly the order writeToParcel wrote. CREATOR calls this to rebuild a record
        // from a Parcel.
        id = in.readLong();
        type = in.readString();
        status = in.readString();
        path = in.readString();
        filename = in.readString();
        ext = in.readString();
        progress = in.readInt();
        url = in.readString();
        timestamp = in.readLong();
        totalBytes = in.readLong();
        downloadedBytes = in.readLong();
    }

    /**
     * Parcelable needs this to rebuild records from a Parcel and to make typed arrays of them.
     */
    public static final Creator<DownloadItem> CREATOR = new Creator<DownloadItem>() {
        @Override
        public DownloadItem createFromParcel(Parcel in) {
            return new DownloadItem(in);
        }

        @Override
        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }
    };


    /**
     * This is a raw Comparator: compare casts both arguments, so sorting a collection that holds
     * anything other than DownloadItem throws ClassCastException.
     */
    public static class DateAscComparator implements java.util.Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            DownloadItem s1 = (DownloadItem) o1;
            DownloadItem s2 = (DownloadItem) o2;
            return compareByDateAsc(s1, s2);
        }

        public int compareByDateAsc(DownloadItem first, DownloadItem second) {

            // Boxing and then compareTo gives -1, 0 or 1. For example, timestamps 100 and 250 give
            // -1, so the older record sorts first.
            return Long.valueOf(first.timestamp).compareTo(Long.valueOf(second.timestamp));
        }
    }

    public static class DateDescComparator implements java.util.Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            DownloadItem s1 = (DownloadItem) o1;
            DownloadItem s2 = (DownloadItem) o2;
            return compareByDateDesc(s1, s2);
        }

        public int compareByDateDesc(DownloadItem first, DownloadItem second) {

            // The arguments are swapped compared with the ascending form. Timestamps 100 and 250
            // now give 1, so the newer record sorts first.
            return Long.valueOf(second.timestamp).compareTo(Long.valueOf(first.timestamp));
        }
    }

    public static class NameAscComparator implements java.util.Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            DownloadItem s1 = (DownloadItem) o1;
            DownloadItem s2 = (DownloadItem) o2;
            return compareByNameAsc(s1, s2);
        }

        public int compareByNameAsc(DownloadItem first, DownloadItem second) {

            // Comparison ignores case, so "Beta" against "alpha" is positive and alpha comes
            // first. Both file names must be non-null.
            return first.filename.compareToIgnoreCase(second.filename);
        }
    }

    public static class NameDescComparator implements java.util.Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            DownloadItem s1 = (DownloadItem) o1;
            DownloadItem s2 = (DownloadItem) o2;
            return compareByNameDesc(s1, s2);
        }

        public int compareByNameDesc(DownloadItem first, DownloadItem second) {

            // Swapping the arguments reverses the case-insensitive order, so "Beta" comes before
            // "alpha".
            return second.filename.compareToIgnoreCase(first.filename);
        }
    }

    public static class StatusAscComparator implements java.util.Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            DownloadItem s1 = (DownloadItem) o1;
            DownloadItem s2 = (DownloadItem) o2;
            return compareByStatusAsc(s1, s2);
        }

        /**
         * Completed items sort last and in-progress items next-to-last; items of the same group,
         * and all others, are ordered by timestamp, oldest first. The status must be non-null.
         */
        public int compareByStatusAsc(DownloadItem first, DownloadItem second) {
            // Trace: with first IN_PROGRESS and second COMPLETED, this test fails, the next one
            // returns -1, and the in-progress record sorts before the completed one. With both
            // COMPLETED, neither of the first two tests fires.
            if (first.getStatus().equals("STATUS_COMPLETED") && !second.getStatus().equals("STATUS_COMPLETED")) {
                return 1;
            }
            if (second.getStatus().equals("STATUS_COMPLETED") && !first.getStatus().equals("STATUS_COMPLETED")) {
                return -1;
            }
            if (first.getStatus().equals("STATUS_IN_PROGRESS") && !second.getStatus().equals("STATUS_IN_PROGRESS")) {
                return 1;
            }
            if (second.getStatus().equals("STATUS_IN_PROGRESS") && !first.getStatus().equals("STATUS_IN_PROGRESS")) {
                return -1;
            }
            // Reached when both records share COMPLETED or IN_PROGRESS, or when neither has either
            // status.
            return Long.valueOf(first.timestamp).compareTo(Long.valueOf(second.timestamp));
        }
    }

}
