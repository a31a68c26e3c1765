/*
 * Shows a list of file paths in a RecyclerView, using a picture-only grid cell for images and
 * videos and a named list row for everything else. Each path is classified through
 * CoreFileManager.getFileExtension and Util.getDataType twice: in getItemViewType to choose the
 * layout, and again in loadThumbnail to choose how the picture is filled. Selection state is not
 * kept here. It is read from the selectedItems map of the StartTypeAdapter passed in, and taps on
 * the check icon go to the click listener together with sourceId. Tapping the picture asks the
 * system to open the file.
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
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class FileTypeAdapter extends RecyclerView.Adapter<FileTypeAdapter.ListItemViewHolder> {

    /**
     * Passed unchanged as the second argument of every onItemClick call made from a check icon.
     */
    int sourceId=0;
    /**
     * Owner of the selectedItems map, keyed by file path, that both bindItem and the check handler
     * read to draw each row's check icon.
     */
    StartTypeAdapter startAdapter;
    private Context context;
    private CoreFileManager fileManager;

    private ArrayList<String> filePaths;

    /**
     * View type codes returned by getItemViewType; createItemViewHolder and bindItem compare
     * against them, so the two values must stay distinct.
     */
    private int gridViewType = 0;

    private int listViewType = 1;

    private StartTypeAdapter.OnItemClickListener itemClickListener;

    public FileTypeAdapter(int sourceId,ArrayList<String> filePaths, StartTypeAdapter startAdapter, StartTypeAdapter.OnItemClickListener clickListener, Context context) {
        this.filePaths = filePaths;
        this.itemClickListener = clickListener;
        this.startAdapter = startAdapter;
        this.context = context;
        fileManager = new CoreFileManager();
        this.sourceId=sourceId;
    }

    @Override
    public int getItemViewType(int position) {


        // The choice depends only on the path string, so a given path always gets the same layout;
        // loadThumbnail repeats the same lookup.
        String ext=fileManager.getFileExtension(filePaths.get(position));
        String ftype=Util.getDataType(ext);

        // Images and videos get the grid cell; documents, audio, archives and any other type get
        // the list row that shows the file name.
        if(ftype.equals("DATA_IMAGE")||ftype.equals("DATA_VIDEO"))
            return gridViewType;
        else
            return listViewType;
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return filePaths.size();
    }

    public ListItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v;

        if (viewType == gridViewType) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fm_file_grid_item, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fm_file_list_item, parent, false);
        }

        return new ListItemViewHolder(v);
    }

    public void bindItem(final ListItemViewHolder holder, final int position) {
        final File file = new File(filePaths.get(position));

        // Grid cells hide the text view rather than clearing it; list rows set the name and make
        // the view visible again, since a holder may be reused.
        if (getItemViewType(position) == gridViewType) {
            holder.text.setVisibility(View.GONE);
        } else {
            holder.text.setText(file.getName());
            holder.text.setVisibility(View.VISIBLE);
        }

        // Fills holder.image according to the file's type; see loadThumbnail for the cases.
        loadThumbnail(file, holder);

        holder.image.setClickable(true);

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.fromFile(file);
                intent.setDataAndType(uri,getMimeType(file.getName()));
                // If no activity handles the intent, startActivity throws and a short Snackbar is
                // shown instead; the cast needs the context to be an Activity whose layout holds
                // R.id.recycler.
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    Snackbar.make(((Activity) context).findViewById(R.id.recycler), R.string.activity_not_found, Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is called first and the map is read afterwards, so the icon shows
                // whatever state the listener left for this path.
                itemClickListener.onItemClick(holder.parent,sourceId,filePaths.get(position));

                // A path absent from the map, or mapped to false, gets the dark rectangle as both
                // image and background.
                if(startAdapter.selectedItems.containsKey(filePaths.get(position)))
                {
                    if(startAdapter.selectedItems.get(filePaths.get(position))==true) {
                        holder.check.setImageResource(R.drawable.ic_done);
                        holder.check.setBackgroundResource(R.drawable.folder_selection);
                    }
                    else {
                        holder.check.setImageResource(R.drawable.ic_rectable_dark);
                        holder.check.setBackgroundResource(R.drawable.ic_rectable_dark);
                    }
                }
                else {
                    holder.check.setImageResource(R.drawable.ic_rectable_dark);
                    holder.check.setBackgroundResource(R.drawable.ic_rectable_dark);
                }
            }
        });


        // Show the current selection state

        if (startAdapter.selectedItems.containsKey(filePaths.get(position))) {
            // This initial drawing uses other drawables than the click handler above; each branch
            // sets both the image and the background, so nothing of a recycled view's earlier
            // state remains.
            if (startAdapter.selectedItems.get(filePaths.get(position)) == true) {
                // Passing 0 to these setters clears that resource, so a selected row shows
                // ic_selected with no background.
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

    public String getMimeType(String url) {
        String type = "";
        // With no dot in the name, lastIndexOf gives -1, so the whole lowercased name is looked
        // up. Example: "Clip.MP4" becomes "clip.mp4", the extension "mp4", and MimeTypeMap returns
        // "video/mp4".
        String lowerName = url.toLowerCase(Locale.ENGLISH);
        String extension = lowerName.substring(lowerName.lastIndexOf(".") + 1);
        String mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mime_type != null) {

            type = mime_type;

        }
        return type;
    }

    public void loadThumbnail(File file, ListItemViewHolder holder) {


        try {
            String extension = fileManager.getFileExtension(file.getAbsolutePath());

            String ftype=Util.getDataType(extension);

            int fileType;
            ImageSize targetSize = new ImageSize(100,100);

            // Turns the type string into a code from 0 to 5, with -1 for any string not listed;
            // the second switch acts only on that code.
            switch (ftype){
                case "DATA_IMAGE":
                    fileType=0;
                    break;
                case"DATA_VIDEO":
                    fileType =1;
                    break;
                case "DATA_AUDIO":
                    fileType =2;
                    break;
                case "DATA_DOC":
                    fileType =3;
                    break;
                case "DATA_ZIP":
                    fileType =4;
                    break;
                case "DATA_OTHER":
                    fileType =5;
                    break;
                default:
                    fileType=-1;
                    break;

            }

            switch (fileType) {
                case 0:
                    // Images and videos are both handed to BitmapWorkerTask with the Activity and
                    // target view wrapped in a Container; they differ only in the tag and execute
                    // argument, "" with 0 for images and "video" with 1 for videos. The cast
                    // requires the context to be an Activity.
                    BitmapWorkerTask imageWorkerTask = new BitmapWorkerTask(new Container((Activity) context, holder.image), file.getAbsolutePath(), "");
                    imageWorkerTask.execute(0);
                    break;
                case 1:
                    BitmapWorkerTask videoWorkerTask = new BitmapWorkerTask(new Container((Activity) context, holder.image), file.getAbsolutePath(), "video");
                    videoWorkerTask.execute(1);
                    break;
                case 2:
                    // Album art is loaded by a direct call and set at once, unlike the task-based
                    // image and video cases.
                    holder.image.setImageBitmap(fileManager.loadAlbumArt(file.getAbsolutePath()));
                    break;
                case 3:
                    holder.image.setImageResource(R.drawable.ic_new_file);
                    break;
                case 4:
                    holder.image.setImageResource(R.drawable.ic_zip);
                    break;
                case 5:
                    holder.image.setImageResource(R.drawable.ic_file);
                    break;


                // Reached for code -1, that is, a type string outside the six listed.
                default:
                    holder.image.setImageResource(R.drawable.ic_info);
                    break;

            }

        } catch (Exception e) {
        }


    }

    /**
     * Looks up the four views once per inflated layout. Both the grid and list layouts must define
     * text, image, parent and check, because bindItem touches text, image and check in either
     * case.
     */
    static class ListItemViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        ImageView image;
       RelativeLayout parent;
        ImageView check;

        public interface OnItemClickListener {
        }

        public ListItemViewHolder(View itemView) {
            super(itemView);

            text = (TextView) itemView.findViewById(R.id.text);
            image = (ImageView) itemView.findViewById(R.id.image);
            parent=(RelativeLayout) itemView.findViewById(R.id.parent);
            check=(ImageView) itemView.findViewById(R.id.check);




        }
    }
}
