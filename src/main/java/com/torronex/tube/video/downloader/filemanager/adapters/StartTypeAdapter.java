/*
 * Feeds a RecyclerView home list that mixes several kinds of entries in one ArrayList of Object: a
 * list of eight category counts, a MemoryInfo storage summary, a NativeAdsManager row, and file
 * groups given as FileType or Type objects. The constructor puts a fresh MemoryInfo at index 1 and
 * starts loading ads. When the ads arrive, onAdsLoaded puts the manager at index 3 and notifies
 * the view, so those two indexes act as fixed slots. getItemViewType picks a type from each
 * entry's class, onCreateViewHolder inflates a layout for it, and onBindViewHolder branches on the
 * holder class to fill the row and wire taps that start FileTypeActivity or FMActivity. Each file
 * group gets its own nested FileTypeAdapter, which is handed this adapter; the selection methods
 * at the end work on selectedItems, keyed by file name.
 */
package com.torronex.tube.video.downloader.filemanager.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdScrollView;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdsManager;
import com.torronex.tube.video.downloader.AppConfig;
import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.filemanager.activities.FMActivity;
import com.torronex.tube.video.downloader.filemanager.activities.FileTypeActivity;
import com.torronex.tube.video.downloader.filemanager.managers.CoreFileManager;
import com.torronex.tube.video.downloader.helper.MemoryInfo;
import com.torronex.tube.video.downloader.helper.MyIntents;
import com.torronex.tube.video.downloader.helper.util.Util;
import com.torronex.tube.video.downloader.model.FileType;
import com.torronex.tube.video.downloader.model.Type;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers itself as the NativeAdsManager listener in the constructor, so the manager calls
 * onAdsLoaded and onAdError on this adapter.
 */
public class StartTypeAdapter extends BaseAdapter<RecyclerView.ViewHolder> implements NativeAdsManager.Listener {

    /**
     * Holds the caller's own list, not a copy, so the summary and ads rows that this adapter
     * inserts also appear in the caller's list.
     */
    private ArrayList<Object> items;
    private ArrayList<FileGroupAdapter> fileGroupAdapters = new ArrayList<>();
    private OnItemClickListener itemClickListener;


    /**
     * View type codes returned by getItemViewType and compared in onCreateViewHolder; each must
     * stay distinct from the others.
     */
    private int nativeAdViewType = 1;
    private int fileGroupViewType = 2;
    private int adsManagerViewType = 3;
    private int countsViewType = 4;
    private int volumeViewType = 5;
    /**
     * Set once the ads row has been placed, so later onAdsLoaded calls do not insert a second row.
     */
    private boolean adsLoaded = false;
    private boolean hasPendingRefresh = false;
    private boolean isSelectionMode = false;
    private CoreFileManager fileManager;
    /**
     * Selection keyed by file name. toggleSelection stores only true values and removes an entry
     * rather than setting it to false.
     */
    public HashMap<String, Boolean> selectedItems;
    private Context context;
    /**
     * Requests 4 native ads for the placement in AppConfig; they are shown together as one
     * scrolling row.
     */
    NativeAdsManager adsManager;

    /**
     * Passed through to each nested FileTypeAdapter; this adapter never calls it itself.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, String filename);
    }


    public StartTypeAdapter(ArrayList<Object> items, final OnItemClickListener itemClickListener, Context context) {
        this.itemClickListener  = itemClickListener;
        this.selectedItems = new HashMap<>();
        this.context = context;
        fileManager = new CoreFileManager();
        this.items = items;
        adsManager = new NativeAdsManager(context, AppConfig.nativePlacementId, 4);
        adsManager.setListener(this);

        // adsLoaded is always false at this point, so loading starts unless the manager already
        // reports loaded ads. Results arrive through onAdsLoaded.
        if(!adsLoaded && !adsManager.isLoaded())
            adsManager.loadAds(NativeAd.MediaCacheFlag.ALL);
        // Takes a new storage snapshot each time the adapter is built, so a rebuilt adapter shows
        // current usage.
        MemoryInfo memInfo = MemoryInfo.getMemoryInfo(context);

        AppConfig.log(memInfo.toString());
        // the memory summary always sits at position 1
        if(this.items.size() > 1)
            if(!(this.items.get(1) instanceof MemoryInfo))
                this.items.add(1, memInfo);
            else {
                // An older summary already at index 1 is replaced in place, so the list length
                // does not change.
                this.items.set(1, memInfo);
            }
        else if(this.items.size()>0) {
            // With a single item, index 1 equals the size, so add appends the summary. An empty
            // list gets no summary at all.
            this.items.add(1, memInfo);

        }


    }

    /**
     * Failures are ignored here. The list keeps no ads row unless onAdsLoaded places one later.
     */
    @Override
    public void onAdError(AdError adError) {

    }

    /**
     * If the list has 3 or fewer entries, the row is not placed and adsLoaded stays false, so a
     * later callback can still place it.
     */
    @Override
    public void onAdsLoaded() {
        // the ads row is placed at position 3
        if(  items.size() > 3 && !adsLoaded && adsManager.isLoaded()) {
            adsLoaded = true;
            // A manager already sitting at index 3 is swapped rather than inserted, which keeps
            // the ads row from appearing twice.
            if(!(items.get(3) instanceof NativeAdsManager)) {
                items.add(3, adsManager);
                // The insert shifts every later row down by one; for example, a group at index 3
                // moves to index 4.
                notifyItemInserted(3);

            }
            else {
                items.set(3, adsManager);
                notifyItemChanged(3);
            }

        }
    }

    @Override
    public int getItemViewType(int position) {
        // The counts list, the MemoryInfo and the ads entries get their own types. Everything
        // else reports the file group type.
        return (items.get(position) instanceof NativeAd) ? nativeAdViewType  : (items.get(position) instanceof NativeAdsManager) ? adsManagerViewType : (items.get(position) instanceof ArrayList) ? countsViewType : (items.get(position) instanceof MemoryInfo) ? volumeViewType : fileGroupViewType;

    }
    /**
     * Counts every entry, including the summary and ads rows.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class FileGroupViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView dateText;
        ImageView actionImage;
        TextView folderText;
        /**
         * Hosts the nested FileTypeAdapter that lists the group's files.
         */
        RecyclerView recyclerView;
        /**
         * Tapping the header, folderText or actionImage opens the group's folder.
         */
        RelativeLayout header;



        public FileGroupViewHolder(View v) {
            super(v);
            cardView = (CardView) v.findViewById(R.id.card);
            dateText = (TextView) v.findViewById(R.id.dur);
            actionImage = (ImageView) v.findViewById(R.id.action);
            folderText = (TextView) v.findViewById(R.id.folder);
            recyclerView = (RecyclerView) v.findViewById(R.id.recycler);
            header = (RelativeLayout) v.findViewById(R.id.header);

        }
    }


    /**
     * A single holder shows all eight category counts from the counts list.
     */
    static class FileTypeViewHolder extends  RecyclerView.ViewHolder {

        TextView imageCount, audioCount, videoCount, apkCount, zipCount, otherCount, downloadsCount, docCount;




        protected FileTypeViewHolder(View v) {
            super(v);
            imageCount = (TextView) v.findViewById(R.id.fm_count_images);
            audioCount = (TextView) v.findViewById(R.id.fm_count_audio);
            videoCount = (TextView) v.findViewById(R.id.fm_count_video);
            apkCount = (TextView) v.findViewById(R.id.fm_count_apk);
            docCount = (TextView) v.findViewById(R.id.fm_count_doc);
            zipCount = (TextView) v.findViewById(R.id.fm_count_zip);
            otherCount = (TextView) v.findViewById(R.id.fm_count_other);
            downloadsCount = (TextView) v.findViewById(R.id.fm_count_downloads);
        }
    }

    /**
     * Shows the combined, external and internal storage bars. The two per-volume rows are hidden
     * again at each bind.
     */
    class VolumeViewHolder extends  RecyclerView.ViewHolder {

        TextView totalText, externalText, internalText;
        ProgressBar totalProgress;
        ProgressBar externalProgress, internalProgress;
        RelativeLayout externalLayout, internalLayout;


        protected VolumeViewHolder(View v) {
            super(v);
            totalText = (TextView) v.findViewById(R.id.fm_total_text);
            externalText = (TextView) v.findViewById(R.id.fm_external_text);
            internalText = (TextView) v.findViewById(R.id.fm_internal_text);
            totalProgress = (ProgressBar) v.findViewById(R.id.fm_total_progress);
            externalProgress = (ProgressBar) v.findViewById(R.id.fm_external_progress);
            internalProgress = (ProgressBar) v.findViewById(R.id.fm_internal_progress);
            externalLayout = (RelativeLayout) v.findViewById(R.id.fm_external_layout);
            internalLayout = (RelativeLayout) v.findViewById(R.id.fm_internal_layout);
        }
    }

    /**
     * Keeps only the card, which onBindViewHolder fills with a NativeAdScrollView.
     */
    class HorizontalAdViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;

        public HorizontalAdViewHolder(View v) {
            super(v);
            cardView = (CardView) v.findViewById(R.id.card);
        }
    }
    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        RecyclerView.ViewHolder vh;
        // The ads manager, counts and volume types get their own layouts, and every other type
        // inflates the file group layout. The bind step branches on the holder class.
        if(viewType == adsManagerViewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ad_holder, parent, false);
            vh = new HorizontalAdViewHolder(v);

        } else if(viewType == countsViewType) {
            vh = new FileTypeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fm_start_counts, parent, false));
        } else if(viewType == volumeViewType) {
            vh = new VolumeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fm_start_volumes, parent, false));
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fm_file_group_layout, parent, false);

            vh = new FileGroupViewHolder(v);
        }
        return vh;
    }
    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, final int position) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        if(h instanceof FileTypeViewHolder) {
            // The raw list is read by index: 0 images, 1 audio, 2 video, 3 apk, 4 doc, 5 zip, 6
            // other, 7 downloads. It must hold at least eight entries, or get throws
            // IndexOutOfBoundsException.
            ArrayList counts = (ArrayList) items.get(position);
            ((FileTypeViewHolder) h).imageCount.setText(""+counts.get(0));
            ((FileTypeViewHolder) h).audioCount.setText(""+ counts.get(1));
            ((FileTypeViewHolder) h).videoCount.setText(""+ counts.get(2));
            ((FileTypeViewHolder) h).apkCount.setText(""+ counts.get(3));
            ((FileTypeViewHolder) h).docCount.setText(""+ counts.get(4));
            ((FileTypeViewHolder) h).zipCount.setText(""+ counts.get(5));
            ((FileTypeViewHolder) h).otherCount.setText(""+ counts.get(6));
            ((FileTypeViewHolder) h).downloadsCount.setText(""+ counts.get(7));

            ((FileTypeViewHolder) h).imageCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each count tap opens FileTypeActivity with its own TYPE code. Listeners are
                    // set again on every bind, replacing those left on a recycled holder.
                    Intent i = new Intent(context, FileTypeActivity.class);
                    i.putExtra(MyIntents.TYPE, 1001);
                    context.startActivity(i);
                }
            });

            ((FileTypeViewHolder) h).audioCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(context, FileTypeActivity.class);
                    i.putExtra(MyIntents.TYPE, 1002);
                    context.startActivity(i);
                }
            });

            ((FileTypeViewHolder) h).videoCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(context, FileTypeActivity.class);
                    i.putExtra(MyIntents.TYPE, 1003);
                    context.startActivity(i);
                }
            });


            ((FileTypeViewHolder) h).apkCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(context, FileTypeActivity.class);
                    i.putExtra(MyIntents.TYPE, 1005);
                    context.startActivity(i);
                }
            });



            ((FileTypeViewHolder) h).docCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(context, FileTypeActivity.class);
                    i.putExtra(MyIntents.TYPE, 1006);
                    context.startActivity(i);
                }
            });



            ((FileTypeViewHolder) h).zipCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(context, FileTypeActivity.class);
                    // The zip row sends 1004 while the apk row sends 1005, so the codes do not
                    // follow the order of the counts list.
                    i.putExtra(MyIntents.TYPE, 1004);
                    context.startActivity(i);
                }
            });



            ((FileTypeViewHolder) h).downloadsCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(context, FileTypeActivity.class);
                    i.putExtra(MyIntents.TYPE, 1007);
                    context.startActivity(i);
                }
            });
        } else if (h instanceof  VolumeViewHolder) {
            ((VolumeViewHolder) h).internalLayout.setVisibility(View.GONE);
            ((VolumeViewHolder) h).externalLayout.setVisibility(View.GONE);
            // Both volume rows were just hidden, so a recycled holder shows only the volumes that
            // have free space in this snapshot.
            final MemoryInfo memInfo = (MemoryInfo)items.get(position);
            AppConfig.log("memInfo " + memInfo);
            // Despite its name, free sums the used bytes (total minus free) of each shown volume,
            // while total sums their capacities.
            long free = 0;
            long total = 0;
            // A volume is shown only when its free space is above 0. A full or absent volume is
            // skipped and left out of the combined sums.
            if(memInfo.externalFree > 0) {
                ((VolumeViewHolder) h).externalLayout.setVisibility(View.VISIBLE);
                ((VolumeViewHolder) h).externalText.setText(Formatter.formatFileSize(context, memInfo.externalTotal - memInfo.externalFree) + " / " + Util.formatFileSize(memInfo.externalTotal, true));

                free += memInfo.externalTotal - memInfo.externalFree;
                total += memInfo.externalTotal;
                ((VolumeViewHolder) h).externalProgress.setMax(100);
                // Percent used. The value is multiplied before the division so the long math keeps
                // precision: 200 total with 150 free gives 50 * 100 / 200 = 25.
                int progress =  (int)( ( (memInfo.externalTotal-memInfo.externalFree) * 100) / memInfo.externalTotal);
                AppConfig.log("internal progress " + progress);
                ((VolumeViewHolder) h).externalProgress.setProgress(progress);

                ((VolumeViewHolder) h).externalLayout.setClickable(true);
                ((VolumeViewHolder) h).externalLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent i = new Intent(context, FMActivity.class);
                        // A path such as /storage/sdcard becomes /storage/sdcard/ before it is
                        // passed as the path extra.
                        String path = memInfo.externalPath;
                        if(!path.endsWith(File.separator)) {
                            path += File.separator;
                        }
                        AppConfig.log("path " + path);
                        i.putExtra("path" , path);
                        context.startActivity(i);

                    }
                });
            }
            // Follows the same steps as the external volume, reading the internal fields instead.
            // Setting the click listener also makes the row clickable.
            if(memInfo.internalFree > 0)
            {
                ((VolumeViewHolder) h).internalLayout.setVisibility(View.VISIBLE);
                ((VolumeViewHolder) h).internalText.setText(Formatter.formatFileSize(context, memInfo.internalTotal - memInfo.internalFree) + " / " + Util.formatFileSize(memInfo.internalTotal, true));

                free += memInfo.internalTotal - memInfo.internalFree;
                total += memInfo.internalTotal;
                ((VolumeViewHolder) h).internalProgress.setMax(100);
                int progress =  (int)( ( (memInfo.internalTotal-memInfo.internalFree) * 100) / memInfo.internalTotal);
                AppConfig.log(" sd progress" + progress);
                ((VolumeViewHolder) h).internalProgress.setProgress(progress);

                ((VolumeViewHolder) h).internalLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent i = new Intent(context, FMActivity.class);
                        String path = memInfo.internalPath;
                        if(!path.endsWith(File.separator)) {
                            path += File.separator;
                        }

                        AppConfig.log("path " + path);
                        i.putExtra("path" , path);
                        context.startActivity(i);

                    }
                });
            }


            ((VolumeViewHolder) h).totalText.setText(Formatter.formatFileSize(context, free) + " / " + Util.formatFileSize(total, true));
            ((VolumeViewHolder) h).totalProgress.setMax(100);
            // The total bar uses the used and total sums of only the volumes shown above. For
            // example, 30/120 and 10/80 give 40 * 100 / 200 = 20 percent; with no volume shown
            // (a full device without a card) it stays at 0.
            int progress =  total > 0 ? (int)( (free* 100) / total) : 0;
            AppConfig.log(" total" + free  +" " + total);
            AppConfig.log(" total progress " + progress);
            ((VolumeViewHolder) h).totalProgress.setProgress(progress);

        } else if(h instanceof HorizontalAdViewHolder) {
            // A new scroll view replaces the card's old one only when the manager reports loaded
            // ads. Otherwise the card is left as it is.
            if(adsManager.isLoaded()) {
                ((HorizontalAdViewHolder) h).cardView.removeAllViews();
                ((HorizontalAdViewHolder) h).cardView.addView(new NativeAdScrollView(context, adsManager, NativeAdView.Type.HEIGHT_300));
            }
        } else {
            // The home screen's groups are Types and the type screen's are FileTypes.
            Object group = items.get(position);
            // A FileType entry is used as it is. Any other entry starts as an empty FileType.
            FileType fileGrp = group instanceof FileType ? (FileType) group : new FileType();
            // Copies date, type and files from a Type, which are the only fields this bind reads.
            if (group instanceof Type) { fileGrp.date = ((Type) group).date; fileGrp.type = ((Type) group).type; fileGrp.files = ((Type) group).files; }

            ((FileGroupViewHolder)(h)).dateText.setText(fileGrp.date);
            // The folder comes from the group's first file, so files must hold at least one path
            // that has a parent. The other files are taken to share that folder.
            final File file = new File(fileGrp.files.get(0));


            ((FileGroupViewHolder)(h)).header.setClickable(true);
            // One listener opens FMActivity at the parent folder's absolute path. The header, the
            // folder name and the action icon all share it.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, FMActivity.class);
                    i.putExtra("path" , file.getParentFile().getAbsolutePath());
                    context.startActivity(i);
                }
            };
            ((FileGroupViewHolder)(h)).header.setOnClickListener(listener);
            ((FileGroupViewHolder) h).folderText.setClickable(true);
            ((FileGroupViewHolder) h).actionImage.setClickable(true);
            ((FileGroupViewHolder) h).folderText.setOnClickListener(listener);
            ((FileGroupViewHolder) h).actionImage.setOnClickListener(listener);
            ((FileGroupViewHolder) h).folderText.setText(file.getParentFile().getName());
            // Image and video groups are laid out three to a row, and all other types use one
            // column. The type string must not be null.
            if(fileGrp.type.equals("DATA_IMAGE") || fileGrp.type.equals("DATA_VIDEO")){
                ((FileGroupViewHolder)(h)).recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
            } else
                ((FileGroupViewHolder)(h)).recyclerView.setLayoutManager(new GridLayoutManager(context, 1));


            ((FileGroupViewHolder)(h)).recyclerView.setItemAnimator(new DefaultItemAnimator());
            // Each bind creates a new layout manager and a new nested adapter. FileTypeAdapter
            // receives the row position and this adapter along with the files.
            FileTypeAdapter fileTypeAdapter = new FileTypeAdapter(position, fileGrp.files, this, itemClickListener, context);
            ((FileGroupViewHolder)(h)).recyclerView.setAdapter(fileTypeAdapter);
        }

    }



    /**
     * Counts the stored entries. Because toggleSelection keeps only true values, this equals the
     * number of selected names.
     */
    public int getSelectedCount() {
        return selectedItems.size();
    }


    /**
     * Flips one name: a true entry is removed, and a false or absent one becomes true. Toggling an
     * absent name twice leaves the map as it was.
     */
    public void toggleSelection(int pos, String name) {
        if(selectedItems.containsKey(name))
            if(selectedItems.get(name)) {
                selectedItems.remove(name);

            } else {
                selectedItems.put(name, true);

            }
        else {
            selectedItems.put(name, true);
        }
    }
    /**
     * Empties the map and rebinds every row, which also rebuilds every nested adapter.
     */
    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }


}
