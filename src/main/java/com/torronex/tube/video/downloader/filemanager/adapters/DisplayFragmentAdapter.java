/*
 * Binds a list of File objects to RecyclerView rows, each showing the file's name, its formatted
 * size and modification time, an icon chosen from its extension, and a check mark for
 * multi-selection. createItemViewHolder picks a list or grid layout from viewMode.
 * onBindViewHolder fills the row and sends card taps, long presses and check taps to an
 * OnItemClickListener. setFileIcon chooses between a static icon, album art and an asynchronous
 * image or video thumbnail. Selection is stored as positions in selectedItems: toggleSelection and
 * clearSelection change it and call notifyItemChanged so the next bind redraws the check, and
 * getSelectedFiles maps the positions back to files.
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
import com.torronex.tube.video.downloader.helper.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DisplayFragmentAdapter extends BaseAdapter<RecyclerView.ViewHolder> {


    /**
     * 0 inflates the list row layout and any other value the grid layout. It is read only when a
     * holder is created, so changing it affects new holders, not ones already bound.
     */
    public int viewMode=0;
    private OnItemClickListener itemClickListener;
    /**
     * Holds the positions currently checked. Only true entries are stored, because toggleSelection
     * deletes a key rather than writing false, so size() equals the number of selected rows.
     */
    private SparseBooleanArray selectedItems;
    private Context context;
    /**
     * Supplies the extension used to pick an icon and the album art shown for audio files.
     */
    private CoreFileManager fileManager;
    /**
     * Built with the no-argument constructor, so the modification time uses the default pattern of
     * the default locale.
     */
    SimpleDateFormat dateFormat ;
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType is not consulted here; the layout depends only on viewMode. Every holder
        // returned is a ListItemViewHolder, which onBindViewHolder relies on when it casts.
        return createItemViewHolder(parent, viewType);
    }



    public DisplayFragmentAdapter(ArrayList<File> files, OnItemClickListener itemClickListener,
                                  Context context) {

        // The caller's list is stored by reference, not copied, so later changes to it show up in
        // getItemCount and binding.
        this.files = files;
         this.itemClickListener=itemClickListener;
        selectedItems = new SparseBooleanArray();
        // Thumbnail loading casts this context to Activity, so it must be one whenever image or
        // video files are shown.
        this.context = context;
        fileManager = new CoreFileManager();
        Calendar.getInstance();
        dateFormat = new SimpleDateFormat();
    }

    public ListItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        ListItemViewHolder holder=null;
        if(viewMode==0) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fm_file_manager_item, parent, false);
            holder = new ListItemViewHolder(view);
        }

        else {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fm_file_manager_grid_item, parent, false);
            holder = new ListItemViewHolder(view);
        }
        return holder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, final int position) {

        final ListItemViewHolder item = (ListItemViewHolder) h;
        // position indexes files directly, so it must be below files.size(), the value
        // getItemCount reports.
        final File file = files.get(position);

        item.title.setText(file.getName());


        // The second line reads as the formatted size, then " | ", then the date from
        // lastModified(). A file that no longer exists gives length 0 and lastModified 0, so it
        // shows the epoch in local time.
        item.date.setText(Util.formatFileSize(file.length(), true)+ " | "+dateFormat.format(new Date(file.lastModified())));
        setFileIcon(file,item);



        // Each listener captures the position of this bind; notifyItemChanged rebinds the row and
        // replaces the listeners.
        item.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(v,position);
            }
        });

        item.card.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the card does not also fire a plain
                // click.
                itemClickListener.onItemLongClick(v,position);

                return true;
            }
        });


        item.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The card, not the check image, is passed as the view, so the listener gets the
                // same view it receives for a card tap.
                itemClickListener.onCheckClick(item.card, position);
            }
        });


        // Both branches set the image because holders are recycled; without the else, a row
        // reusing a selected holder would keep the selected mark. bringToFront draws the check
        // above its siblings.
        if(selectedItems.get(position, false)){
            item.check.setImageResource(R.drawable.ic_selected);
            item.check.bringToFront();
        }
        else{
            item.check.setImageResource(R.drawable.ic_circle_grey);
            item.check.bringToFront();
        }

    }

    /**
     * Compares the extension from CoreFileManager case-sensitively against strings that include
     * the leading dot. Documents and source files get the generic file icon, audio gets album art,
     * video and image extensions start an asynchronous thumbnail, archives get the zip icon, and
     * any other file gets the info icon. For example, "movie.mp4" takes the video branch, while
     * "photo.JPG" matches no case and gets the info icon; ".zip" is the only extension also listed
     * in upper case.
     */
    public void setFileIcon(File f ,ListItemViewHolder item){

        try {
            // A null extension makes the string switch throw NullPointerException, which the catch
            // below turns into the info icon.
            String ext = fileManager.getFileExtension(f.getAbsolutePath());
            if (f.isFile()) {

                switch (ext) {
                    case ".doc":
                        setColors(item, f.getName(), 0);
                        break;
                    case ".docx":
                        setColors(item, f.getName(), 0);
                        break;
                    case ".exe":
                        setColors(item, f.getName(), 0);
                        break;
                    case ".c":
                        setColors(item, f.getName(), 0);
                        break;
                    case ".cpp":
                        setColors(item, f.getName(), 0);
                        break;
                    case ".h":
                        setColors(item, f.getName(), 0);
                        break;
                    case ".html":
                        setColors(item, f.getName(), 0);
                        break;
                    case ".java":
                        setColors(item, f.getName(), 0);
                        break;
                    case ".log":
                        setColors(item, f.getName(), 0);
                        break;
                    case ".txt":
                        setColors(item, f.getName(), 0);
                        break;
                    case ".pdf":
                        setColors(item, f.getName(), 0);
                        break;
                    case ".ppt":
                        setColors(item, f.getName(), 0);
                        break;
                    case ".xls":
                        setColors(item, f.getName(), 0);
                        break;
                    case ".3ga":
                        // Album art is loaded inline on the calling thread. The background is
                        // cleared so the art is not drawn over the folder shape.
                        item.icon.setBackgroundResource(android.R.color.transparent);
                        item.icon.setImageBitmap(fileManager.loadAlbumArt(f.getAbsolutePath()));
                        break;
                    case ".aac":
                        item.icon.setBackgroundResource(android.R.color.transparent);
                        item.icon.setImageBitmap(fileManager.loadAlbumArt(f.getAbsolutePath()));
                        break;
                    case ".mp3":
                        item.icon.setBackgroundResource(android.R.color.transparent);
                        item.icon.setImageBitmap(fileManager.loadAlbumArt(f.getAbsolutePath()));
                        break;
                    case ".m4a":
                        item.icon.setBackgroundResource(android.R.color.transparent);
                        item.icon.setImageBitmap(fileManager.loadAlbumArt(f.getAbsolutePath()));
                        break;
                    case ".ogg":
                        item.icon.setBackgroundResource(android.R.color.transparent);
                        item.icon.setImageBitmap(fileManager.loadAlbumArt(f.getAbsolutePath()));
                        break;
                    case ".wav":
                        item.icon.setBackgroundResource(android.R.color.transparent);
                        item.icon.setImageBitmap(fileManager.loadAlbumArt(f.getAbsolutePath()));
                        break;
                    case ".wma":
                        item.icon.setBackgroundResource(android.R.color.transparent);
                        item.icon.setImageBitmap(fileManager.loadAlbumArt(f.getAbsolutePath()));
                        break;
                    case ".3gp":
                        // Background and padding are cleared before the task starts, so the
                        // thumbnail fills the icon view.
                        setAsTransparent(item);
                        loadThumnail(f, item, 1);
                        break;
                    case ".avi":
                        setAsTransparent(item);
                        loadThumnail(f, item, 1);
                        break;
                    case ".mpg":
                        setAsTransparent(item);
                        loadThumnail(f, item, 1);
                        break;
                    case ".mpeg":
                        setAsTransparent(item);
                        loadThumnail(f, item, 1);
                        break;
                    case ".mp4":
                        setAsTransparent(item);
                        loadThumnail(f, item, 1);
                        break;
                    case ".mkv":
                        setAsTransparent(item);
                        loadThumnail(f, item, 1);
                        break;
                    case ".webm":
                        setAsTransparent(item);
                        loadThumnail(f, item, 1);
                        break;
                    case ".wmv":
                        setAsTransparent(item);
                        loadThumnail(f, item, 1);
                        break;
                    case ".vob":
                        setAsTransparent(item);
                        loadThumnail(f, item, 1);
                        break;
                    case ".ai":
                        setAsTransparent(item);
                        loadThumnail(f, item, 0);
                        break;
                    case ".bmp":
                        setAsTransparent(item);
                        loadThumnail(f, item, 0);
                        break;
                    case ".exif":
                        setAsTransparent(item);
                        loadThumnail(f, item, 0);
                        break;
                    case ".gif":
                        setAsTransparent(item);
                        loadThumnail(f, item, 0);
                        break;
                    case ".jpg":
                        setAsTransparent(item);
                        loadThumnail(f, item, 0);
                        break;
                    case ".jpeg":
                        setAsTransparent(item);
                        loadThumnail(f, item, 0);
                        break;
                    case ".png":
                        setAsTransparent(item);
                        loadThumnail(f, item, 0);
                        break;
                    case ".svg":
                        setAsTransparent(item);
                        loadThumnail(f, item, 0);
                        break;
                    case ".zip":
                        setColors(item, f.getName(), 1);
                        break;
                    case ".ZIP":
                        setColors(item, f.getName(), 1);
                        break;
                    case ".rar":
                        setColors(item, f.getName(), 1);
                        break;
                    default:
                        setColors(item, f.getName(), 2);
                }
            } else if (f.isDirectory()) {

                // Directories use the folder image on the folder background with 16-pixel padding,
                // the same framing setColors gives file icons.
                item.icon.setImageResource(R.drawable.ic_folder);
                item.icon.setBackgroundResource(R.drawable.folder);
                item.icon.setPadding(16, 16, 16, 16);
            } else {

                // Reached when the path is neither a file nor a directory, for example when it no
                // longer exists.
                item.icon.setImageResource(R.drawable.ic_info);
                item.icon.setBackgroundResource(R.drawable.folder);
                item.icon.setPadding(16, 16, 16, 16);
            }
        } catch (Exception ex) {
            // Any exception, including one from getFileExtension, falls back to the same info icon
            // as an unknown path.
            item.icon.setImageResource(R.drawable.ic_info);
            item.icon.setBackgroundResource(R.drawable.folder);
            item.icon.setPadding(16, 16, 16, 16);

        }
    }



    /**
     * type 0 selects the generic file icon, 1 the zip icon, and anything else the info icon.
     * Padding and the folder background are set on every call because a recycled holder may still
     * carry the zero padding and transparent background left by setAsTransparent.
     */
    private void setColors(ListItemViewHolder item, String fileName, int type) {

        item.icon.setPadding(16, 16, 16, 16);
        item.icon.setBackgroundResource(R.drawable.folder);


      switch (type){
          case 0:
              item.icon.setImageResource(R.drawable.ic_file);
              break;
          case 1:
              item.icon.setImageResource(R.drawable.ic_zip);
              break;
          default:
              item.icon.setImageResource(R.drawable.ic_info);
      }
    }

    private void setAsTransparent(ListItemViewHolder item) {

        // Zero padding lets the thumbnail fill the whole icon view; setColors restores the
        // 16-pixel padding.
        item.icon.setPadding(0, 0, 0, 0);
        item.icon.setBackgroundResource(android.R.color.transparent);
    }

    /**
     * mediaKind 0 loads an image thumbnail and any other value a video thumbnail; the context must be
     * an Activity or the cast throws.
     */
    private void loadThumnail(File f, ListItemViewHolder item,int mediaKind) {

        if(mediaKind==0) {

            // Both branches give the task the same Container of activity and icon view. They
            // differ only in the kind string and the value passed to execute: an empty string with
            // 0 for images, "video" with 1 for videos.
            final BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(
                    new Container((Activity)context,item.icon),f.getAbsolutePath(),"");
            bitmapWorkerTask.execute(0);
        }
        else{

            final BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(
                    new Container((Activity) context,item.icon),f.getAbsolutePath(),"video");
            bitmapWorkerTask.execute(1);
        }

    }

    @Override
    public int getItemCount() {
        // Throws NullPointerException if the adapter was built with a null list.
        return files.size();
    }

    /**
     * Serves both the list and grid layouts, so each must define card, title, icon, parent, date
     * and check. A missing id leaves that field null, and binding then throws.
     */
    static class ListItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout parent;
        ImageView icon,check;
        TextView title,date;
        CardView card;

        public ListItemViewHolder(View itemView) {
            super(itemView);

            card = (CardView) itemView.findViewById(R.id.card);
            title = (TextView) itemView.findViewById(R.id.title);
            icon=(ImageView)itemView.findViewById(R.id.icon);
            parent=(RelativeLayout)itemView.findViewById(R.id.parent);
            date = (TextView)itemView.findViewById(R.id.date);
            check=(ImageView) itemView.findViewById(R.id.check);

        }
    }



    /**
     * Flips one position. A selected key is removed rather than set to false, which keeps
     * getSelectedCount equal to the number of checked rows; toggling position 3 twice leaves no
     * entry for 3. notifyItemChanged makes onBindViewHolder redraw that row's check image.
     */
    public void toggleSelection(int pos) {

        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);

        } else {
            selectedItems.put(pos, true);

        }
        notifyItemChanged(pos);

    }

    /**
     * Removes every selected position and rebinds each of those rows so their checks return to the
     * grey circle; only rows that were selected are notified.
     */
    public void clearSelection() {

        // walk backwards so deleting entries does not skip any
        for(int i=selectedItems.size()-1;i>=0;i--){

            int key =selectedItems.keyAt(i);
            selectedItems.delete(key);
            notifyItemChanged(key);
        }

    }

    /**
     * Returns files in ascending position order, because SparseBooleanArray keeps its keys sorted.
     * The local list shadows the field, hence this.files. Keys are positions, so they match the
     * intended files only while the list keeps the order it had when they were selected. A key at
     * or past files.size() throws IndexOutOfBoundsException.
     */
    public ArrayList<File> getSelectedFiles() {

        ArrayList<File> files=new ArrayList<>();

        for(int i=0;i<selectedItems.size();i++){

            int key =selectedItems.keyAt(i);
            File file=this.files.get(key);
            files.add(file);
        }

        return files;
    }

    public int getSelectedCount() {

        return selectedItems.size();
    }

    /**
     * Interface for ClickListener
     */
    public interface OnItemClickListener {

        /**
         * Called for a tap on the card, with the card view and the bound position.
         */
        void onItemClick(View v, int position);

        /**
         * Called for a long press; the adapter consumes the press whatever this method does.
         */
        void onItemLongClick(View v, int position);

        /**
         * Called for a tap on the check image, though v is the row's card.
         */
        void onCheckClick(View v,int pos);

    }

}
