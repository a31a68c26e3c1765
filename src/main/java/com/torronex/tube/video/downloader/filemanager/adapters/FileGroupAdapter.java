/*
 * Shows a group of file paths as RecyclerView items: a grid cell for images and videos, and a list
 * row with the file name for everything else. getItemViewType classifies each path through
 * Util.getDataType, and createItemViewHolder inflates the matching layout. bindItem sets the
 * thumbnail, opens the file in another app when the thumbnail is tapped, and draws the check mark.
 * Selection lives in the StartTypeAdapter passed in: check taps are reported to its listener with
 * this adapter's groupType and the path, and the check is drawn from startAdapter.selectedItems, a
 * map keyed by path.
 */
package com.torronex.tube.video.downloader.filemanager.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.filemanager.managers.CoreFileManager;
import com.torronex.tube.video.downloader.helper.util.BitmapWorkerTask;
import com.torronex.tube.video.downloader.helper.util.Container;
import com.torronex.tube.video.downloader.helper.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class FileGroupAdapter extends RecyclerView.Adapter {


    /**
     * Holds one path per item; positions index this list directly.
     */
    private ArrayList<String> paths;
    private StartTypeAdapter.OnItemClickListener listener;
    /**
     * Owns the shared selection map; this adapter only reads selectedItems, including right after
     * each listener call.
     */
    StartTypeAdapter startAdapter;
    private Context context;
    private CoreFileManager fileManager;
    /**
     * Passed back unchanged to the listener with every check tap.
     */
    int groupType = 0;
    /**
     * View type for images and videos, which get the grid layout; viewTypeFile covers every other
     * kind.
     */
    private int viewTypeImage = 0;
    private int viewTypeFile = 1;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, final int position) {

        // Every holder comes from createItemViewHolder, so the cast holds.
        final ListItemViewHolder item = (ListItemViewHolder) h;
        bindItem(item, position);
    }


    public FileGroupAdapter(int groupType, ArrayList<String> paths, StartTypeAdapter startAdapter, StartTypeAdapter.OnItemClickListener listener, Context context) {

        this.paths = paths;
        this.listener = listener;
        this.startAdapter = startAdapter;
        this.context = context;
        fileManager = new CoreFileManager();
        this.groupType = groupType;
    }

    @Override
    public int getItemViewType(int position) {

        // Recomputed from the extension on every call, including the call from bindItem. A type
        // other than "DATA_IMAGE" or "DATA_VIDEO", such as "DATA_AUDIO", gets the list row, and a
        // null type throws NullPointerException at equals.
        String type = Util.getDataType(fileManager.getFileExtension(paths.get(position)));

        if (type.equals("DATA_IMAGE") || type.equals("DATA_VIDEO")) {
            return viewTypeImage;
        }

        return viewTypeFile;
    }

    public ListItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        ListItemViewHolder holder = null;

        // Both layouts feed the same holder, so each must define text, image, parent and check.
        if (viewType == viewTypeImage) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fm_file_grid_item, parent, false);
            holder = new ListItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fm_file_list_item, parent, false);
            holder = new ListItemViewHolder(view);
        }
        return holder;

    }

    public void bindItem(final ListItemViewHolder holder, final int position) {

        final File file = new File(paths.get(position));

        // Image and video cells show no file name: the title is visible only at position 8, and
        // its text is not set on this branch. List rows set and show the name.
        if (getItemViewType(position) == viewTypeImage) {
            if (position == 8) {
                holder.title.setVisibility(View.VISIBLE);
            } else {
                holder.title.setVisibility(View.GONE);
            }

        } else {

            holder.title.setText(file.getName());
            holder.title.setVisibility(View.VISIBLE);
        }


        loadThumbnail(file, holder);


        holder.thumbnail.setClickable(true);
        // Opens the file with ACTION_VIEW and a MIME type guessed from its name. The path is
        // reread from paths at click time, using the position captured at bind.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {


            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                File file = new File(paths.get(position));
                intent.setDataAndType(Uri.fromFile(file), getMimeType(file.getName()));
                // If no app handles the intent, startActivity throws and a short Snackbar appears
                // on the activity's recycler view, which requires context to be an Activity.
                try {
                    context.startActivity(intent);
                } catch (Exception ex) {
                    Snackbar.make(
                            ((Activity) context).findViewById(R.id.recycler),
                            R.string.activity_not_found, Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        holder.check.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // The listener runs first, so the map read below reflects whatever it changed for
                // this tap.
                listener.onItemClick(holder.parent, groupType, paths.get(position));

                if (startAdapter.selectedItems.containsKey(paths.get(position))) {
                    // The map holds Boolean values, so a key can be present yet false. That state
                    // and an absent key both show the dark rectangle, while a selected path shows
                    // ic_done on the selection background.
                    if (startAdapter.selectedItems.get(paths.get(position))) {
                        holder.check.setImageResource(R.drawable.ic_done);
                        holder.check.setBackgroundResource(R.drawable.folder_selection);
                    } else {
                        holder.check.setImageResource(R.drawable.ic_rectable_dark);
                        holder.check.setBackgroundResource(R.drawable.ic_rectable_dark);
                    }
                } else {

                    holder.check.setImageResource(R.drawable.ic_rectable_dark);
                    holder.check.setBackgroundResource(R.drawable.ic_rectable_dark);

                }
            }
        });


        // Like the click handler, binding sets both the image and the background, so a recycled
        // holder keeps nothing from a previous row.
        if (startAdapter.selectedItems.containsKey(paths.get(position))) {
            // At bind time, a selected path shows ic_selected with no background, a path stored as
            // false shows the grey circle, and an unknown path shows the dark rectangle.
            if (startAdapter.selectedItems.get(paths.get(position))) {
                holder.check.setImageResource(R.drawable.ic_selected);
                holder.check.setBackgroundResource(0);

            } else {
                holder.check.setImageResource(0);
                holder.check.setBackgroundResource(R.drawable.ic_circle_grey);
            }
        } else {

            holder.check.setImageResource(0);
            holder.check.setBackgroundResource(R.drawable.ic_rectable_dark);

        }


    }

    /**
     * Takes the text after the last dot, lower-cased with Locale.ENGLISH so the lookup does not
     * depend on the device language. "Clip.MP4" becomes "mp4", which MimeTypeMap maps to
     * "video/mp4". A name without a dot gives lastIndexOf -1, so the whole lower-cased name is
     * looked up. An unknown extension yields an empty string instead of null.
     */
    public String getMimeType(String url) {

        String type = null;
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String extension = url.toLowerCase(Locale.ENGLISH);
        extension = extension.substring(extension.lastIndexOf(".") + 1);
        type = mime.getMimeTypeFromExtension(extension);
        if (type == null) {
            type = "";
        }
        return type;
    }

    public void loadThumbnail(File f,ListItemViewHolder item){

        // Any exception, including NullPointerException from switching on a null data type, is
        // caught and ignored, and the thumbnail keeps whatever image it already had.
        try {
            String ext = fileManager.getFileExtension(f.getAbsolutePath());
            // Stays -1 only if the data type matches none of the six names, and the second switch
            // then shows the info icon.
            int type=-1;
            String fileType=  Util.getDataType(ext);
            switch (fileType){
                case "DATA_IMAGE":
                    type=0;
                    break;
                case "DATA_VIDEO":
                    type=1;
                    break;
                case "DATA_AUDIO":
                    type=2;
                    break;
                case "DATA_DOC":
                    type=3;
                    break;
                case "DATA_ZIP":
                    type=4;
                    break;
                case "DATA_OTHER":
                    type=5;
                    break;

            }
            // Images and videos load asynchronously through loadThumnail, audio gets album art
            // inline, and documents, archives and other files get fixed icons.
            switch (type) {
                case 0:
                    loadThumnail(f, item, 0);
                    break;
                case 1:
                    loadThumnail(f, item, 1);
                    break;
                case 2:
                    item.thumbnail.setImageBitmap(fileManager.loadAlbumArt(f.getAbsolutePath()));
                    break;
                case 3:
                    item.thumbnail.setImageResource(R.drawable.ic_new_file);
                    break;
                case 4:
                    item.thumbnail.setImageResource(R.drawable.ic_zip);
                    break;
                case 5:
                    item.thumbnail.setImageResource(R.drawable.ic_file);
                    break;

                default:
                    item.thumbnail.setImageResource(R.drawable.ic_info);

            }
        } catch (Exception ex){


        }
    }

    /**
     * mediaKind 0 loads an image thumbnail, anything else a video one; the context must be an Activity
     * for the cast.
     */
    private void loadThumnail(File f, ListItemViewHolder item, int mediaKind) {

        if (mediaKind == 0) {

            final BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(
                    new Container((Activity) context, item.thumbnail), f.getAbsolutePath(), "");
            bitmapWorkerTask.execute(0);
        } else {

            final BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(
                    new Container((Activity) context, item.thumbnail), f.getAbsolutePath(), "video");
            bitmapWorkerTask.execute(1);
        }

    }

    @Override
    public int getItemCount() {
        // Each path is one item.
        return paths.size();
    }

    static class ListItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout parent;
        ImageView thumbnail, check;
        TextView title;

        public interface OnItemClickListener {


        }

        public ListItemViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.text);
            thumbnail = (ImageView) itemView.findViewById(R.id.image);
            parent = (RelativeLayout) itemView.findViewById(R.id.parent);
            check = (ImageView) itemView.findViewById(R.id.check);

        }
    }


}
