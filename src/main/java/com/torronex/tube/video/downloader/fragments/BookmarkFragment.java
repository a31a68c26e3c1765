/*
 * Shows saved bookmarks from BookmarkProvider as a three-column grid of round icon tiles, and lets
 * the user add, open and delete them. reload restarts loader 1 while the fragment is attached.
 * onLoadFinished hands the cursor to populate, which rebuilds the bookmarks list the adapter
 * shares by reference and then notifies the adapter. The add dialog checks the URL, inserts a row
 * through the content resolver and reloads. A long press flags a tile's position in the adapter's
 * selection so its delete button shows. Deleting removes the provider row and the list item
 * together, and tapping the root clears every flag.
 */
package com.torronex.tube.video.downloader.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torronex.tube.video.downloader.AppConfig;
import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.WebActivity;
import com.torronex.tube.video.downloader.helper.BookmarkProvider;
import com.torronex.tube.video.downloader.helper.util.Util;
import com.torronex.tube.video.downloader.model.History;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class BookmarkFragment extends Fragment implements
        LoaderManager.LoaderCallbacks {

    /**
     * The adapter holds this same list object, so populate's clear and adds show up after
     * notifyDataSetChanged without passing a new list.
     */
    ArrayList<History> bookmarks = new ArrayList<History>();
    View rootView;
    RecyclerView recyclerView;
    BookmarkItemAdapter adapter;
    CursorLoader cursorLoader;
    /**
     * Set in onAttach and cleared in onDetach. reload checks it because getLoaderManager needs the
     * fragment attached to a host.
     */
    boolean attached = false;

    /**
     * Loader callbacks are raw-typed here, so the result arrives as Object and is cast back to the
     * Cursor that onCreateLoader's CursorLoader produces.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {

        Cursor cursor = (Cursor) data;
        populate(loader, cursor);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.bookmarks, container, false);

        // The loader is started before the adapter exists. populate dereferences adapter, so it
        // relies on the result arriving after the assignment below.
        reload();

        adapter = new BookmarkItemAdapter(getActivity(), bookmarks);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        Drawable deleteIcon = getResources().getDrawable(R.drawable.ic_delete);

        ImageView add = (ImageView) rootView.findViewById(R.id.add);
        add.setClickable(true);
        add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showAddDialog();
            }
        });

        // Tapping outside an item clears the delete selection
        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                adapter.selection.clear();
                adapter.notifyDataSetChanged();
            }
        });

        return rootView;
    }

    /**
     * Reuses the download dialog layout as a bookmark form. The view with id edit_add_url becomes
     * the title field and the one with id add_name the URL field, and the labels and hints are
     * rewritten to match.
     */
    private void showAddDialog() {

        final AppCompatDialog dialog = new AppCompatDialog(getActivity(),
                R.style.MyAlertDialogStyle);
        dialog.setContentView(R.layout.new_download_layout);

        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        Button ok = (Button) dialog.findViewById(R.id.ok);
        final EditText titleEdit = (EditText) dialog
                .findViewById(R.id.edit_add_url);
        final EditText urlEdit = (EditText) dialog
                .findViewById(R.id.add_name);

        TextView title = (TextView) dialog
                .findViewById(R.id.dialog_title);
        TextView titleLabel = (TextView) dialog.findViewById(R.id.url);
        TextView urlLabel = (TextView) dialog.findViewById(R.id.name);

        title.setText(R.string.add_bookmark);
        urlLabel.setText(R.string.url);
        urlEdit.setHint(R.string.url);
        titleLabel.setText(R.string.title);
        titleEdit.setHint(R.string.title);

        // Keeps the touch stream for the field while the finger is down, so an enclosing scroller
        // cannot take the gesture. Returning false still lets the EditText handle the event
        // itself.
        urlEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                return false;
            }
        });

        // Same touch handling as the URL field, applied to the title field.
        titleEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                return false;
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An empty URL and an invalid one both show the same toast and leave the dialog
                // open. The title is not checked, so an empty title is stored as an empty string,
                // which still passes populate's null test.
                String url = urlEdit.getEditableText().toString();
                String title = titleEdit.getEditableText().toString();
                if (!url.equals("")) {
                    if (Util.isValidUrl(url)) {
                        ContentValues values = new ContentValues();
                        values.put("url", url);
                        values.put("title", title);

                        // reload follows the insert so the grid picks up the new row. The dialog
                        // is cancelled last, so it closes only after a valid URL has been
                        // inserted.
                        getActivity().getContentResolver()
                                .insert(BookmarkProvider.BOOKMARK_CONTENT_URI,
                                        values);
                        reload();
                        dialog.cancel();
                    } else {

                        Toast.makeText(getActivity(), "Invalid URL",
                                Toast.LENGTH_SHORT).show();
                    }

                } else {

                    Toast.makeText(getActivity(), "Invalid URL",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

    @Override
    public void onResume() {

        super.onResume();
        AppConfig.log("bookmark fragment resumed");

        // Re-querying on every resume picks up changes made to the provider while the fragment was
        // paused.
        reload();

    }

    /**
     * restartLoader drops any previous result and runs the query again, so each call yields fresh
     * rows. Id 1 is the only id populate accepts.
     */
    public void reload() {

        if (attached) {
            getLoaderManager().restartLoader(1, null, this);
        }
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        attached = true;
    }

    @Override
    public void onDetach() {

        super.onDetach();
        attached = false;
    }

    /**
     * The id argument is not read. Every loader made here queries the bookmark URI for _id, title
     * and url, in ascending _id order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String[] projection = {"_id", "title", "url"};

        cursorLoader = new CursorLoader(getActivity(),
                BookmarkProvider.BOOKMARK_CONTENT_URI, projection, null, null,
                "_id");

        return cursorLoader;
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Rebuilds the bookmark list from the cursor. The list is cleared first, so a cursor from
     * another loader id leaves it empty. Rows with a null title are dropped. The _id is stored in
     * History.count and later used as the delete key. The cursor stays open: the loader owns it
     * and closes it when reset.
     */
    public void populate(Loader<Cursor> loader, Cursor data) {

        bookmarks.clear();

        if (loader.getId() == 1) {
            // Rewinds to before the first row. Each loop pass then seeks its row by the absolute
            // index i.
            data.moveToFirst();
            data.moveToPosition(-1);
            // The projection in onCreateLoader requests these three columns, so each index refers
            // to a column the query asked for.
            int columnIndexId = data
                    .getColumnIndex("_id");
            int columnIndexTitle = data
                    .getColumnIndex("title");
            int columnIndexUrl = data
                    .getColumnIndex("url");

            for (int i = 0; i < data.getCount(); i++) {
                data.moveToPosition(i);
                int id = data.getInt(columnIndexId);
                String title = data.getString(columnIndexTitle);
                String url = data.getString(columnIndexUrl);

                if (title != null) {
                    try {

                        History bookmark = new History();
                        bookmark.setCount(id);
                        bookmark.title = title;
                        bookmark.url = url;
                        bookmarks.add(bookmark);
                    } catch (Exception e) {
                        AppConfig.log("History Loader exception " + e);
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();

    }

    /**
     * Binds History items to circular icon tiles. selection maps adapter positions to a
     * pending-delete flag. Long presses can set several at once, and the fragment's root click
     * clears them all.
     */
    public class BookmarkItemAdapter extends
            RecyclerView.Adapter<BookmarkItemAdapter.ViewHolder> {

        private LayoutInflater inflater;
        private Context context;
        ArrayList<History> items;
        public SparseBooleanArray selection;

        public BookmarkItemAdapter(Context context, ArrayList<History> items) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.items = items;
            selection = new SparseBooleanArray();
        }

        @Override
        public int getItemCount() {

            return items.size();
        }

        @Override
        public BookmarkItemAdapter.ViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            return inflateViewHolder(parent,
                    viewType);
        }

        public BookmarkItemAdapter.ViewHolder inflateViewHolder(
                ViewGroup parent, int viewType) {
            View convertView = inflater.inflate(
                    R.layout.bookmark_item_layout, parent,
                    false);
            return new BookmarkItemAdapter.ViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            bindItem(holder, position);
        }

        /**
         * Listeners are attached again on every bind because holders are recycled across
         * positions.
         */
        public void bindItem(final ViewHolder holder, final int position) {

            final History history = items.get(position);


            holder.background.setClickable(true);
            // A tap loads the bookmark's URL in the host, which is cast to WebActivity, and then
            // switches to the browser view.
            holder.background.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((WebActivity) getActivity()).loadUrl(history.url);
                    ((WebActivity) getActivity()).showBrowser();
                }
            });

            // A long press flags this position and returns true to consume the event, so no click
            // follows.
            holder.parent.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    holder.select(position);
                    return true;
                }
            });

            // Picks a bundled icon and circle color by testing the whole URL for substrings. The
            // first matching keyword in this chain wins, and a keyword anywhere counts, including
            // in a path or query.
            if (history.url.contains("facebook")) {
                holder.icon.setImageResource(R.drawable.facebook);
                tintCircle(holder.background, Color.parseColor("#3b5998"));
            } else if (history.url.contains("instagram")) {
                holder.icon.setImageResource(R.drawable.instagram);
                tintCircle(holder.background, Color.parseColor("#FFFFFF"));
            } else if (history.url.contains("google")) {
                holder.icon.setImageResource(R.drawable.google);
                tintCircle(holder.background, Color.parseColor("#3D62CC"));
            } else if (history.url.contains("vimeo")) {
                holder.icon.setImageResource(R.drawable.vimeo);
                tintCircle(holder.background, Color.parseColor("#ffffff"));
            } else if (history.url.contains("dailymotion")) {
                holder.icon.setImageResource(R.drawable.dailymotion);
                tintCircle(holder.background, Color.parseColor("#0064dc"));
            } else if (history.url.contains("metacafe")) {
                holder.icon.setImageResource(R.drawable.metacafe);
                tintCircle(holder.background, Color.parseColor("#ffffff"));
            } else if (history.url.contains("liveleak")) {
                holder.icon.setImageResource(R.drawable.liveleak);
                tintCircle(holder.background, Color.parseColor("#6d0000"));
            } else if (history.url.contains("funnyordie")) {
                holder.icon.setImageResource(R.drawable.funnyordie);
                tintCircle(holder.background, Color.parseColor("#000000"));
            } else if (history.url.contains("vine")) {
                holder.icon.setImageResource(R.drawable.vine);
                tintCircle(holder.background, Color.parseColor("#00c194"));
            } else {
                // For any other URL, a favicon is fetched from a remote service, with the full URL
                // passed unencoded as the domain_url parameter.
                String uri = "http://www.google.com/s2/favicons?domain_url="
                        + history.url;

                ImageLoader.getInstance().displayImage(uri, holder.icon);
                tintCircle(holder.background, Color.parseColor("#FFFFFF"));

            }


            // The delete button shows only for flagged positions. The else branch hides it again
            // when a holder is recycled.
            if (selection.get(position, false)) {
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setClickable(true);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Deletes by the row _id kept in History.count. The listener captured the
                        // History object rather than the position, so the row removed is the one
                        // this holder was bound to.
                        if (getActivity()
                                .getContentResolver()
                                .delete(BookmarkProvider.BOOKMARK_CONTENT_URI,
                                        "_id=?",
                                        new String[]{""
                                                + history.getCount()}) > -1) {

                            // The index is looked up again because the list may have shifted since
                            // binding. Using that same index for the list, the selection and the
                            // notification keeps the three in step.
                            int index = items.indexOf(history);
                            items.remove(history);
                            selection.delete(index);
                            notifyItemRemoved(index);
                        }

                    }
                });

            } else {

                holder.deleteButton.setVisibility(View.GONE);
            }
        }

        /**
         * Each call takes circle_01 mutated, so one item's tint does not touch another's. The
         * color is applied by whichever drawable subtype the resource turns out to be; any other
         * type is shown untinted.
         */
        private void tintCircle(ImageView backgound, int color) {

            Drawable circle = getResources().getDrawable(R.drawable.circle_01).mutate();
            if (circle instanceof ShapeDrawable) {
                ((ShapeDrawable) circle).getPaint().setColor(color);
            } else if (circle instanceof GradientDrawable) {
                ((GradientDrawable) circle).setColor(color);
            } else if (circle instanceof ColorDrawable) {
                ((ColorDrawable) circle).setColor(color);
            }
            backgound.setImageDrawable(circle);
        }

        /**
         * Holds one tile's views. Its select method flags a position in the adapter's shared
         * selection, and the rebind that follows shows that tile's delete button.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            private ImageView icon, background, deleteButton;
            private FrameLayout parent;

            public ViewHolder(final View itemView) {

                super(itemView);

                parent = (FrameLayout) itemView.findViewById(R.id.parent);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                background = (ImageView) itemView
                        .findViewById(R.id.background);
                deleteButton = (ImageView) itemView.findViewById(R.id.delete);
            }

            public void select(int position) {

                selection.put(position, true);
                notifyItemChanged(position);
            }
        }

    }
}
