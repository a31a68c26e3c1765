/*
 * Shows a list of File objects as cards with name, modification date and an icon, and forwards
 * card taps, long presses and icon taps to an OnItemClickListener by adapter position. The list
 * itself lives in the files field declared by BaseAdapter; this class inflates and binds rows.
 * loadThumbnail picks the icon from the exact extension string: documents, archives and unknown
 * files get a padded drawable, audio its album art, video a frame from BitmapWorkerTask, and
 * images are drawn by Universal Image Loader. After the icon is set, onBindViewHolder overlays the
 * selection look kept in a position-keyed SparseBooleanArray.
 */
package com.torronex.tube.video.downloader.filemanager.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.filemanager.managers.CoreFileManager;
import com.torronex.tube.video.downloader.helper.util.BitmapWorkerTask;
import com.torronex.tube.video.downloader.helper.util.Container;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class SearchListAdapter extends BaseAdapter<SearchListAdapter.ListItemViewHolder> {

    /**
     * Selection flags keyed by adapter position; a position with no entry reads as false, so a
     * newly built adapter shows every row unselected.
     */
    private SparseBooleanArray selectedItems;
    private OnItemClickListener clickListener;

    private Context context;
    private CoreFileManager fileManager;

    public SearchListAdapter(ArrayList<File> files, OnItemClickListener clickListener, Context context) {
        // files is not declared in this class; it is the field of BaseAdapter that getItemCount
        // and onBindViewHolder read.
        this.files = files;
        this.clickListener = clickListener;
        this.selectedItems = new SparseBooleanArray();
        this.context= context;
        this.fileManager=new CoreFileManager();
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public ListItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // One layout serves every row, so viewType is not used.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fm_file_manager_item, parent, false);
        return new ListItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ListItemViewHolder holder, final int position) {
        final File file = files.get(position);

        holder.title.setText(file.getName());
        // Date.toString formats in the device's default time zone; File.lastModified returns 0 for
        // a file that does not exist, which prints the epoch.
        holder.date.setText(new Date(file.lastModified()).toString());

        // Runs before the selection code below, so the selected look overrides both the image and
        // the background set by loadThumbnail.
        loadThumbnail(file, holder);

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(view, position);
            }
        });

        // Returning true consumes the long press, so no ordinary click is delivered after it.
        holder.card.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                clickListener.onItemLongClick(view, position);
                return true;
            }
        });

        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passes the card rather than the tapped icon, so all three callbacks receive the
                // same row view.
                clickListener.onCheckClick(holder.card, position);

            }
        });

        // Selected rows replace the thumbnail with ic_done on the folder_selection background.
        // Unselected rows keep the image set by loadThumbnail and only take the folder background,
        // which also replaces the transparent background set there for media files.
        if (selectedItems.get(position, false)) {
            holder.icon.setImageResource(R.drawable.ic_done);
            holder.icon.setBackgroundResource(R.drawable.folder_selection);
        } else {
            holder.icon.setBackgroundResource(R.drawable.folder);
        }
    }

    public void loadThumbnail(File file, ListItemViewHolder holder) {

        // True for drawable icons and false for real thumbnails; it is applied once at the end, so
        // every branch, including the catch, decides the padding.
        boolean padding = false;

        try {
            String extension = fileManager.getFileExtension(file.getAbsolutePath());


            // Only regular files are classified by extension. Directories get the folder icon, and
            // paths that are neither, such as a file that no longer exists, get ic_info.
            if (file.isFile()) {
                int fileType;
                // The string switch is case-sensitive and every case includes the leading dot.
                // Only the upper-case ".ZIP" has its own case, so an extension string such as
                // ".MP3" matches nothing here and ends at ic_info.
                switch (extension) {
                    case ".c":
                        fileType = 0;
                        break;
                    case ".cpp":
                        fileType = 1;
                        break;
                    case ".doc":
                        fileType = 2;
                        break;
                    case ".docx":
                        fileType = 3;
                        break;
                    case ".exe":
                        fileType = 4;
                        break;
                    case ".h":
                        fileType = 5;
                        break;
                    case ".html":
                        fileType = 6;
                        break;
                    case ".java":
                        fileType = 7;
                        break;
                    case ".log":
                        fileType = 8;
                        break;
                    case ".txt":
                        fileType = 9;
                        break;
                    case ".pdf":
                        fileType = 10;
                        break;
                    case ".ppt":
                        fileType = 11;
                        break;
                    case ".xls":
                        fileType = 12;
                        break;
                    case ".3ga":
                        fileType = 13;
                        break;
                    case ".aac":
                        fileType = 14;
                        break;
                    case ".mp3":
                        fileType = 15;
                        break;
                    case ".m4a":
                        fileType = 16;
                        break;
                    case ".ogg":
                        fileType = 17;
                        break;
                    case ".wav":
                        fileType = 18;
                        break;
                    case ".wma":
                        fileType = 19;
                        break;
                    case ".3gp":
                        fileType = 20;
                        break;
                    case ".avi":
                        fileType = 21;
                        break;
                    case ".mpg":
                        fileType = 22;
                        break;
                    case ".mpeg":
                        fileType = 23;
                        break;
                    case ".mp4":
                        fileType = 24;
                        break;
                    case ".mkv":
                        fileType = 25;
                        break;
                    case ".webm":
                        fileType = 26;
                        break;
                    case ".wmv":
                        fileType = 27;
                        break;
                    case ".vob":
                        fileType = 28;
                        break;
                    case ".ai":
                        fileType = 29;
                        break;
                    case ".bmp":
                        fileType = 30;
                        break;
                    case ".exif":
                        fileType = 31;
                        break;
                    case ".gif":
                        fileType = 32;
                        break;
                    case ".jpg":
                        fileType = 33;
                        break;
                    case ".jpeg":
                        fileType = 34;
                        break;
                    case ".png":
                        fileType = 35;
                        break;
                    case ".svg":
                        fileType = 36;
                        break;
                    case ".rar":
                        fileType = 37;
                        break;
                    case ".ZIP":
                        fileType = 39;
                        break;
                    case ".zip":
                        fileType = 38;
                        break;
                    default:
                        fileType = -1;
                        break;

                }

                // The codes fall into bands: 0 to 12 documents and source files, 13 to 19 audio,
                // 20 to 28 video, 29 to 36 images, and 37 to 39 archives, with -1 for everything
                // else. Only the band matters, so the order of 38 and 39 has no effect.
                switch (fileType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        // Document-like files get the generic file drawable and keep the 16 pixel
                        // padding.
                        holder.icon.setImageResource(R.drawable.ic_file);
                        padding = true;
                        break;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        holder.icon.setBackgroundResource(android.R.color.transparent);
                        holder.icon.setBackgroundResource(android.R.color.transparent);
                        // Audio shows album art loaded straight from the file, and padding stays
                        // false so the art fills the icon. Example: "song.mp3" gives code 15,
                        // lands here, and the icon ends with 0 padding.
                        holder.icon.setImageBitmap(fileManager.loadAlbumArt(file.getAbsolutePath()));
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                        holder.icon.setBackgroundResource(android.R.color.transparent);
                        // Video frames come from BitmapWorkerTask with the "video" tag and
                        // argument 1, the same call FileTypeAdapter makes; the cast requires the
                        // context to be an Activity.
                        BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(new Container((Activity) context, holder.icon), file.getAbsolutePath(), "video");
                        bitmapWorkerTask.execute(1);

                        break;
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                        holder.icon.setBackgroundResource(android.R.color.transparent);
                        ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(),
                                holder.icon);
                        break;
                    case 37:
                    case 38:
                    case 39:
                        holder.icon.setImageResource(R.drawable.ic_zip);
                        padding = true;
                        break;
                    default:
                        // Regular files whose extension string matches none of the listed cases.
                        holder.icon.setImageResource(R.drawable.ic_info);
                        padding = true;
                        break;
                }
            } else if (file.isDirectory()) {
                holder.icon.setImageResource(R.drawable.ic_folder);
                padding = true;
            } else {
                holder.icon.setImageResource(R.drawable.ic_info);
                padding = true;
            }
        } catch (Exception e) {
            // Any exception during classification or loading, including a failed Activity cast,
            // falls back to ic_info with padding.
            holder.icon.setImageResource(R.drawable.ic_info);
            padding = true;
        }

        // Both branches set all four sides, because a reused holder may still carry the 16 pixel
        // padding from an earlier row; setPadding takes pixels, not dp.
        if (padding) {
            holder.icon.setPadding(16,16,16,16);
        } else {
            holder.icon.setPadding(0,0,0,0);
        }
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    /**
     * All three callbacks receive the row's card view and the position the row was bound with.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

        void onCheckClick(View view, int position);
    }

    /**
     * Finds the views once per inflated row; fm_file_manager_item must define card, title, date
     * and icon, which onBindViewHolder and loadThumbnail use.
     */
    static class ListItemViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView title;
        TextView date;
        ImageView icon;
        RelativeLayout parent;

        public ListItemViewHolder(View itemView) {
            super(itemView);

            card = (CardView) itemView.findViewById(R.id.card);
            title = (TextView) itemView.findViewById(R.id.title);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            parent = (RelativeLayout) itemView.findViewById(R.id.parent);
            date = (TextView) itemView.findViewById(R.id.date);
        }
    }
}
