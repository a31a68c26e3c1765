/*
 * Feeds download records to a RecyclerView row by row. bindItem turns each record's type into an
 * icon with a colored background, and its status into a badge, status text, progress bar and, for
 * waiting records only, delete, play and download buttons. Row and icon clicks and long clicks go
 * to an outside ItemClickListener, while the buttons act here. Delete drops the record, download
 * hands it to DownloadService and then drops it, and play opens its url in a viewer. The shown
 * list items and the source list allItems start out as the same list object. The filter swaps
 * items for a subset matched by file-name prefix, and each removal touches both lists and then
 * rebroadcasts the waiting count.
 */
package com.torronex.tube.video.downloader.down;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torronex.tube.video.downloader.AppConfig;
import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.TubeApp;
import com.torronex.tube.video.downloader.VidActivity;
import com.torronex.tube.video.downloader.helper.MyIntents;
import com.torronex.tube.video.downloader.helper.util.Util;
import com.torronex.tube.video.downloader.services.DownloadService;
import com.torronex.tube.video.downloader.view.ProgressLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class DownloadsAdapter extends RecyclerView.Adapter implements Filterable {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Rows, positions given to listeners and getItem all index into this list. After a filter
     * result is published, this list is only the matching subset.
     */
    public List<DownloadItem> items;
    /** The list passed to the constructor; filtering always starts from it. */
    private List<DownloadItem> allItems;
    /**
     * Set from outside the adapter. While it is null, row and icon clicks are only logged.
     */
    ItemClickListener itemClickListener;
    /**
     * Created on the first getFilter call and reused after that.
     */
    private Filter filter;


    public DownloadsAdapter(List<DownloadItem> items, Context context) {
        this.context = context;
        this.items = items;
        // Both fields get the same list object, so until a filter result is published, a change
        // made through items is also seen through allItems.
        allItems = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder) holder, position);
    }


    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // The attach flag is false because RecyclerView attaches the row view itself.
        View view = inflater.inflate(R.layout.down_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    public void bindItem(ViewHolder vholder, int position) {

        // The position indexes items, which may be the filtered subset rather than the full list.
        DownloadItem item = items.get(position);
        // File name and extension are joined with nothing between them. The thumbnail path below
        // is built the same way, under the folder path.
        vholder.titleView.setText(item.getFilename() + item.getExt());
        vholder.pathView.setText(item.getPath());
        // Shows bytes received so far over the total, each passed through Util.formatFileSize.
        String sizeSpeed = Util.formatFileSize(item.getDownloadedBytes(), true)
                + "/" +
                Util.formatFileSize(item.getTotalBytes(), true);
        vholder.sizeSpeedView.setText(sizeSpeed);

        // These defaults stay when type is null or matches none of the six names below. Each name
        // is tested in its own if, and the names are distinct, so at most one branch applies.
        int id = R.drawable.ic_download_notification;
        int rid = R.drawable.white_oval;

        if (item.getType() != null) {
            if (item.getType().equals("DATA_IMAGE")) {
                id = R.drawable.ic_image;
                rid = R.drawable.pink_oval;
            }
            if (item.getType().equals("DATA_AUDIO")) {
                id = R.drawable.ic_audio;
                rid = R.drawable.red_oval;
            }
            if (item.getType().equals("DATA_APK")) {
                id = R.drawable.ic_apk;
                rid = R.drawable.green_oval;
            }

            if (item.getType().equals("DATA_ZIP")) {
                id = R.drawable.ic_zip;
                rid = R.drawable.blue_oval;
            }

            if (item.getType().equals("DATA_DOC")) {
                id = R.drawable.ic_new_file;
                rid = R.drawable.light_blue_oval;
            }

            if (item.getType().equals("DATA_VIDEO")) {
                id = R.drawable.ic_video;
                rid = R.drawable.yello_oval;
            }
        }
        vholder.iconView.setImageResource(id);
        vholder.iconView.setBackgroundResource(rid);
        // When ext is null, setText is skipped and the extension view is left as it is.
        if (item.getExt() != null) {
            vholder.extensionView.setText(item.getExt().toUpperCase());
        }
        // All three buttons start hidden on every bind, so a recycled holder from a waiting record
        // does not keep them. Only the DATA_STATUS_WAITING branch shows them again.
        vholder.downloadButton.setVisibility(View.GONE);
        vholder.deleteButton.setVisibility(View.GONE);
        vholder.playButton.setVisibility(View.GONE);

        if (item.getStatus() != null) {
            if (item.getStatus().equals("STATUS_COMPLETED")) {
                // A completed video gets a small frame thumbnail, read from path, separator, file
                // name and extension on the binding thread. It replaces the type icon and oval
                // background set above.
                if (item.getType().equals("DATA_VIDEO")) {

                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail
                            (item.getPath() + File.separator + item.getFilename() + item.getExt(),
                                    MediaStore.Images.Thumbnails.MICRO_KIND);


                    vholder.iconView.setImageBitmap(bitmap);
                    vholder.iconView.setBackgroundResource(R.drawable.white_rect);
                }
                vholder.statsLayout.setBackgroundResource(R.drawable.green_oval);
                vholder.statIconView.setImageResource(R.drawable.ic_complete);
                vholder.statTitleView.setVisibility(View.GONE);
                vholder.statusView.setText(context.getString(R.string.stat_completed));
                vholder.statIconView.setVisibility(View.VISIBLE);


            } else if (item.getStatus().equals("STATUS_FAILED")) {
                vholder.statusView.setText(context.getString(R.string.stat_failed));
                vholder.statsLayout.setBackgroundResource(R.drawable.red_oval);
                vholder.statIconView.setImageResource(R.drawable.ic_error);
                vholder.statTitleView.setVisibility(View.GONE);
                vholder.statsLayout.invalidate();
                vholder.statIconView.setVisibility(View.VISIBLE);


            } else if (item.getStatus().equals("DATA_STATUS_ERROR")) {
                // DATA_STATUS_ERROR draws the same red error badge and failed text as
                // STATUS_FAILED.
                vholder.statusView.setText(context.getString(R.string.stat_failed));
                vholder.statsLayout.setBackgroundResource(R.drawable.red_oval);
                vholder.statIconView.setImageResource(R.drawable.ic_error);
                vholder.statTitleView.setVisibility(View.GONE);
                vholder.statsLayout.invalidate();
                vholder.statIconView.setVisibility(View.VISIBLE);


            } else if (item.getStatus().equals("STATUS_IN_PROGRESS")) {
                // In progress shows the percent as text inside the badge instead of an icon; for
                // example, progress 42 shows "42%".
                vholder.statusView.setText(context.getString(R.string.stat_progress));
                vholder.statsLayout.setBackgroundResource(R.drawable.blue_oval);
                vholder.statsLayout.invalidate();
                vholder.statTitleView.setVisibility(View.VISIBLE);
                vholder.statTitleView.setText(item.getProgress() + "%");
                vholder.statIconView.setVisibility(View.GONE);


            } else if (item.getStatus().equals("STATUS_PAUSED")) {
                // Paused sets no status text inside the chain. The check that follows the chain
                // supplies it.
                vholder.statsLayout.setBackgroundResource(R.drawable.orange_oval);
                vholder.statIconView.setImageResource(R.drawable.ic_pause);
                vholder.statTitleView.setVisibility(View.GONE);
                vholder.statsLayout.invalidate();
                vholder.statIconView.setVisibility(View.VISIBLE);

            } else if (item.getStatus().equals("DATA_STATUS_CONNECTED")) {
                // Connected, warn and retry hide both the icon and the percent text, leaving only
                // the colored badge and its status text.
                vholder.statusView.setText(context.getString(R.string.stat_connected));
                vholder.statsLayout.setBackgroundResource(R.drawable.green_oval);
                vholder.statsLayout.invalidate();
                vholder.statTitleView.setVisibility(View.GONE);
                vholder.statIconView.setVisibility(View.GONE);

            } else if (item.getStatus().equals("DATA_STATUS_WARN")) {
                vholder.statusView.setText(context.getString(R.string.stat_warn));
                vholder.statsLayout.setBackgroundResource(R.drawable.red_oval);
                vholder.statsLayout.invalidate();
                vholder.statTitleView.setVisibility(View.GONE);
                vholder.statIconView.setVisibility(View.GONE);

            } else if (item.getStatus().equals("DATA_STATUS_RETRY")) {
                vholder.statusView.setText(context.getString(R.string.stat_retry));
                vholder.statsLayout.setBackgroundResource(R.drawable.green_oval);
                vholder.statsLayout.invalidate();
                vholder.statTitleView.setVisibility(View.GONE);
                vholder.statIconView.setVisibility(View.GONE);

            } else if (item.getStatus().equals("STATUS_QUEUED")) {
                // Queued looks like paused, with an orange badge and a pause icon. Its text is
                // also set after the chain.
                vholder.statsLayout.setBackgroundResource(R.drawable.orange_oval);
                vholder.statIconView.setImageResource(R.drawable.ic_pause);
                vholder.statTitleView.setVisibility(View.GONE);
                vholder.statsLayout.invalidate();
                vholder.statIconView.setVisibility(View.VISIBLE);

            } else if (item.getStatus().equals("DATA_STATUS_WAITING")) {
                vholder.statsLayout.setBackgroundResource(R.drawable.orange_oval);
                vholder.statIconView.setImageResource(R.drawable.ic_pause);
                vholder.statTitleView.setVisibility(View.GONE);
                vholder.statsLayout.invalidate();
                vholder.statIconView.setVisibility(View.VISIBLE);

                // Only waiting records get the action buttons. Play appears only when ".mp4"
                // occurs anywhere in the url, so a url whose path ends in .mp4 and carries a query
                // string still qualifies.
                vholder.downloadButton.setVisibility(View.VISIBLE);
                vholder.deleteButton.setVisibility(View.VISIBLE);
                if(item.getUrl().contains(".mp4")){
                    vholder.playButton.setVisibility(View.VISIBLE);
                }else{
                    vholder.playButton.setVisibility(View.GONE);
                }


                vholder.statusView.setText(context.getString(R.string.stat_queued));

            }


            // Fills in the status text that the paused branch left unset.
            if (item.getStatus().equals("STATUS_PAUSED")) {
                vholder.statusView.setText(context.getString(R.string.stat_paused));
            }

            // The queued branch sets no text either, so this check supplies it.
            if (item.getStatus().equals("STATUS_QUEUED")) {
                vholder.statusView.setText(context.getString(R.string.stat_queued));
            }

            // Completed hides the bar. A progress of -1 shows the bar without setting its maximum
            // or current value. Any other progress is drawn out of 100, so 42 fills 42 of 100.
            if (item.getStatus().equals("STATUS_COMPLETED")) {
                vholder.progressLayout.setVisibility(View.GONE);
            } else if (item.getProgress() == -1) {
                vholder.progressLayout.setVisibility(View.VISIBLE);
            } else {
                vholder.progressLayout.setVisibility(View.VISIBLE);
                vholder.progressLayout.setAutoProgress(false);
                vholder.progressLayout.setMaxProgress(100);
                vholder.progressLayout.setCurrentProgress(item.getProgress());
            }
        }
    }

    /**
     * Inner class so that its listeners can reach items, allItems, context and the adapter's
     * notify methods.
     */
    class ViewHolder extends RecyclerView.ViewHolder {


        public RelativeLayout itemLayout;
        public TextView titleView;
        public TextView sizeSpeedView;
        public TextView pathView;
        public TextView extensionView;
        public TextView statusView;
        public ImageView iconView;
        public ImageView statIconView;
        public FrameLayout statsLayout;
        public TextView statTitleView;
        public ProgressLayout progressLayout;
        public ImageView deleteButton;
        public ImageView playButton;
        public ImageView downloadButton;

        public ViewHolder(View itemView) {
            super(itemView);
            // These ids must exist in R.layout.down_item with the view classes cast here, or
            // inflation of a row fails at these lookups.
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.relative);
            titleView = (TextView) itemView.findViewById(R.id.title);
            sizeSpeedView = (TextView) itemView.findViewById(R.id.size_speed);
            pathView = (TextView) itemView.findViewById(R.id.download_path);
            extensionView = (TextView) itemView.findViewById(R.id.download_extension);
            statusView = (TextView) itemView.findViewById(R.id.status);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            statIconView = (ImageView) itemView.findViewById(R.id.stat_icon);
            statsLayout = (FrameLayout) itemView.findViewById(R.id.stats_layout);
            statTitleView = (TextView) itemView.findViewById(R.id.stat_title);
            progressLayout = (ProgressLayout) itemView.findViewById(R.id.progress);
            deleteButton = (ImageView) itemView.findViewById(R.id.delete);
            playButton = (ImageView) itemView.findViewById(R.id.play);
            downloadButton = (ImageView) itemView.findViewById(R.id.download);

            deleteButton.setClickable(true);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because removals shift a holder's place.
                    // NO_POSITION means the row is being removed, or the data changed and no
                    // layout pass has run yet.
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        DownloadItem item = items.get(pos);
                        // indexOf and remove match through DownloadItem.equals, which compares
                        // urls. If two records share a url, the first one found is removed and
                        // notified.
                        int idx = items.indexOf(item);
                        items.remove(item);
                        // Removing the record from the source list too keeps it from coming back
                        // when the filter is applied again.
                        allItems.remove(item);
                        notifyItemRemoved(idx);
                        // The count is rebroadcast after the list shrinks, so listeners see the
                        // new number of waiting records.
                        updateWaitingCount();
                    }
                }
            });

            playButton.setClickable(true);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            DownloadItem item = items.get(pos);
                            Intent intent;
                            // An .mp4 url opens in the app's VidActivity. Any other url goes to
                            // whichever installed app handles ACTION_VIEW for that url and MIME
                            // type.
                            if(item.getUrl().contains(".mp4")){
                                intent = new Intent(context,VidActivity.class);
                            }else{
                                intent = new Intent(Intent.ACTION_VIEW);
                            }

                            // The new-task flag lets startActivity work when the context used to
                            // start the activity is not an activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The MIME type comes from the url's extension; a url ending in
                            // "/clip.mp4" yields "mp4" for Util.getMimeType.
                            String ext = FilenameUtils.getExtension(item.getUrl());
                            String mime = Util.getMimeType(ext);
                            AppConfig.log("mime was " + mime);
                            intent.setDataAndType(Uri.parse(item.getUrl()), mime);
                            // The url is also passed as VidActivity.EXTRA_URL, and the ACTION_VIEW
                            // intent carries this extra too.
                            intent.putExtra(VidActivity.EXTRA_URL,item.getUrl());
                            TubeApp.context.startActivity(intent);
                            String mimeType;
                            String extension = Util.getFileExtension(item.getUrl()).toLowerCase();
                            if (Util.getAudioExtensions().contains(extension)) {
                                mimeType = "audio/" + extension;
                            } else if (Util.getVideoExtensions().contains(extension)) {
                                mimeType = "video/" + extension;
                            } else if (Util.getImageExtensions().contains(extension)) {
                                mimeType = "image/" + extension;
                            } else {
                                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                            }
                        }
                    } catch (ActivityNotFoundException e) {
                        // Only a missing handler is caught. If no installed app matches the
                        // intent, the user gets this toast instead of a crash.
                        Toast.makeText(context, "No app found to open this file", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            downloadButton.setClickable(true);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        DownloadItem item = items.get(pos);

                        // Hands the record to DownloadService with its url, file name and data
                        // type, and with the fixed value 1002 as the TYPE extra.
                        Intent intent = new Intent(TubeApp.context, DownloadService.class);
                        intent.setAction(MyIntents.SERVICE_ACTION);
                        intent.putExtra(MyIntents.TYPE, 1002);
                        intent.putExtra(MyIntents.URL, item.getUrl());
                        intent.putExtra(MyIntents.NAME, item.getFilename());
                        intent.putExtra(MyIntents.DATA_TYPE, item.getType());
                        AppConfig.log("broadcast sent to download " + item.getUrl());
                        TubeApp.context.startService(intent);
                        // Once the record is handed off, it leaves both lists the same way as a
                        // delete, so the waiting list shrinks by one.
                        int idx = items.indexOf(item);
                        items.remove(item);
                        allItems.remove(item);
                        notifyItemRemoved(idx);
                        updateWaitingCount();
                    }
                }
            });

            iconView.setClickable(true);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon and the whole row both send plain clicks to the same listener
                    // method with the adapter position.
                    AppConfig.log("itemClicked");
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        if (itemClickListener != null)
                            itemClickListener.onClick(v, pos);
                        else
                            AppConfig.log("itemClickLestener was null");
                    }
                }
            });
            iconView.setLongClickable(true);
            iconView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AppConfig.log("item long Clicked");
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        if (itemClickListener != null)
                            itemClickListener.onItemLongClick(v, pos);
                        else
                            AppConfig.log("itemLongClickLestener was null");
                    }

                    // Returning true consumes the long click, so no ordinary click fires after it.
                    return true;
                }
            });


            itemLayout.setClickable(true);
            // Row-level click, so a tap anywhere on the row behaves like a tap on the icon.
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppConfig.log("itemClicked");
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        if (itemClickListener != null)
                            itemClickListener.onClick(v, pos);
                        else
                            AppConfig.log("itemClickLestener was null");
                    }
                }
            });
            itemLayout.setLongClickable(true);
            itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AppConfig.log("item long Clicked");
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        if (itemClickListener != null)
                            itemClickListener.onItemLongClick(v, pos);
                        else
                            AppConfig.log("itemLongClickLestener was null");
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Counts the items still waiting and broadcasts that number.
     */
    private void updateWaitingCount() {
        int c = 0;
        for (DownloadItem i : items) {
            // Putting the constant first means a null status counts as not waiting instead of
            // throwing.
            if ("DATA_STATUS_WAITING".equals(i.getStatus()))
                c++;
        }
        // The count runs over items, so after a filter only matching waiting records are counted.
        TubeApp.broadcastStatus(c);
    }


    public DownloadItem getItem(int position) {
        // A position at or past the end gives null. A negative position reaches items.get and
        // throws IndexOutOfBoundsException.
        if (items.size() > position)
            return items.get(position);
        else
            return null;
    }


    /**
     * Receives the clicked view and its adapter position in items.
     */
    public interface ItemClickListener {
        void onClick(View view, int position);

        void onItemLongClick(View view, int position);
    }


    @Override
    public Filter getFilter() {
        // Created lazily so that repeated calls share one filter instance.
        if (filter == null) {
            filter = new ItemsFilter();
        }
        return filter;
    }


    /**
     * android.widget.Filter runs performFiltering on a worker thread and publishResults on the
     * main thread.
     */
    public class ItemsFilter extends Filter {

        /**
         * Upper-casing below uses the device's default locale, which this annotation acknowledges.
         */
        @SuppressLint("DefaultLocale")
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // A null or empty constraint gives back the full list.
            results.values = allItems;
            results.count = allItems.size();
            if (!TextUtils.isEmpty(constraint)) {
                List<DownloadItem> values = new ArrayList<>();

                // This runs over the full list, so a second filter does not narrow the result of
                // the first.
                for (DownloadItem value : allItems) {
                    // Case-insensitive prefix match on the file name only: the constraint "cli"
                    // matches "Clip01" but not "myclip". File names must be non-null.
                    if (value.getFilename().toUpperCase().startsWith(constraint.toString().toUpperCase()))
                        values.add(value);
                }

                // Only when the constraint is non-empty do these replace the full-list defaults
                // set above.
                results.values = values;
                results.count = values.size();
            }

            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the adapter's list itself. Later deletions act on the filtered list and
            // on the list passed to the constructor.
            items = (List<DownloadItem>) results.values;
            // notifyDataSetChanged redraws every row because the new list may differ from the old
            // one at any position.
            notifyDataSetChanged();
        }
    }
}
