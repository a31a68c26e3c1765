/*
 * Lists browsing history from HistoryProvider in a single spaced column, and each row shows a
 * title, a URL and a favicon. reload restarts loader 1 only while the fragment is attached.
 * onLoadFinished passes the cursor to populate, which refills the histories list the adapter
 * shares and then notifies the adapter. A row tap opens its URL in the host WebActivity, and each
 * row's delete button removes its own provider row. The clear button asks for confirmation,
 * deletes all rows and reloads.
 */
package com.torronex.tube.video.downloader.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torronex.tube.video.downloader.AppConfig;
import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.WebActivity;
import com.torronex.tube.video.downloader.helper.HistoryProvider;
import com.torronex.tube.video.downloader.model.History;
import com.torronex.tube.video.downloader.view.SpacesItemDecoration;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class HistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    ArrayList<History> histories = new ArrayList<History>();
    HistoryItemAdapter adapter;
    RecyclerView recyclerView;
    View rootView;
    Button clearButton;
    CursorLoader cursorLoader;
    /**
     * Tracks onAttach and onDetach, so reload calls getLoaderManager only while the fragment has a
     * host.
     */
    boolean attached = false;

    /**
     * The raw-typed callback receives the result as Object and casts it back to the Cursor built
     * in onCreateLoader.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {

        Cursor cursor = (Cursor) data;
        populate(loader, cursor);
    }

    @Override
    public void onResume() {

        super.onResume();
        AppConfig.log("history fragment resumed");
        reload();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.recycler,
                container, false);
        // The load started here ends in populate, which needs adapter. adapter is assigned on the
        // next line.
        reload();
        adapter = new HistoryItemAdapter(getActivity(), histories);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        clearButton = (Button) rootView.findViewById(R.id.clear);
        // One column gives a plain vertical list, and the item decoration adds the spacing between
        // rows.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        int spacingInPixels = getResources().getDimensionPixelSize(
                R.dimen.spacing);
        recyclerView.addItemDecoration(new SpacesItemDecoration(
                spacingInPixels));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        getActivity(), R.style.MyAlertDialogStyle);
                alertDialog.setTitle(getResources().getString(
                        R.string.clear_history_title));
                alertDialog
                        .setMessage(
                                getResources().getString(
                                        R.string.clear_history_desc))
                        .setPositiveButton(
                                getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        // No selection is given, so the provider is asked to
                                        // delete every history row. reload then re-queries, and
                                        // populate empties the list.
                                        getActivity()
                                                .getContentResolver()
                                                .delete(HistoryProvider.HISTORY_CONTENT_URI,
                                                        null, null);
                                        reload();

                                        AppConfig.log("history cleared");
                                    }
                                })
                        .setNegativeButton(
                                getResources().getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    // Does nothing, and the dialog closes by itself after a button
                                    // press.
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                }).show();

            }
        });
        return rootView;
    }

    /**
     * Logs the attached state first, then restarts loader 1 only while attached.
     */
    public void reload() {

        AppConfig.log("history fragment is_attched " + attached);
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
     * The id argument is ignored. The query asks the history URI for _id, title and url, in
     * ascending _id order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String[] projection = {"_id", "title", "url"};

        cursorLoader = new CursorLoader(getActivity(),
                HistoryProvider.HISTORY_CONTENT_URI, projection, null, null,
                "_id");

        return cursorLoader;
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Rebuilds the history list. It skips rows with a null title, stores _id in History.count for
     * deletes, and leaves the cursor open for the loader that owns it.
     */
    public void populate(Loader<Cursor> loader, Cursor data) {

        histories.clear();

        if (loader.getId() == 1) {
            // Rewinds the cursor, and the loop then seeks each row by absolute index.
            data.moveToFirst();
            data.moveToPosition(-1);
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

                        History history = new History();
                        history.setCount(id);
                        history.title = title;

                        history.url = url;
                        histories.add(history);
                    } catch (Exception e) {
                        AppConfig.log("History Loader exception " + e);
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();

    }

    /**
     * Shares histories with the fragment. Its click listeners are set in the ViewHolder
     * constructor and look up the item when tapped, so bindItem only fills in views.
     */
    public class HistoryItemAdapter extends
            RecyclerView.Adapter<HistoryItemAdapter.ViewHolder> {

        private LayoutInflater inflater;
        private Context context;
        ArrayList<History> items;

        public HistoryItemAdapter(Context context, ArrayList<History> items) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.items = items;

        }

        @Override
        public int getItemCount() {

            return items.size();
        }

        @Override
        public HistoryItemAdapter.ViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            return inflateViewHolder(parent,
                    viewType);
        }

        public HistoryItemAdapter.ViewHolder inflateViewHolder(
                ViewGroup parent, int viewType) {
            View convertView = inflater.inflate(
                    R.layout.history_item, parent, false);
            return new HistoryItemAdapter.ViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            bindItem(holder, position);
        }

        public void bindItem(final ViewHolder holder, int position) {

            final History history = items.get(position);

            holder.titleView.setText(history.title);
            holder.urlView.setText(history.url);

            // setSelected(true) is what lets a TextView set up for marquee ellipsizing scroll text
            // that is too long to fit.
            holder.titleView.setSelected(true);
            holder.urlView.setSelected(true);

            // The favicon comes from a remote service, with the full URL passed unencoded as the
            // domain_url parameter.
            String uri = "http://www.google.com/s2/favicons?domain_url="
                    + history.url;

            ImageLoader.getInstance().displayImage(uri, holder.icon);

        }


        public class ViewHolder extends RecyclerView.ViewHolder {

            private ImageView icon, deleteButton;
            private TextView titleView, urlView;
            private RelativeLayout container;

            public ViewHolder(View itemView) {

                super(itemView);
                container = (RelativeLayout) itemView
                        .findViewById(R.id.relative);
                titleView = (TextView) itemView.findViewById(R.id.title);
                urlView = (TextView) itemView.findViewById(R.id.url);

                icon = (ImageView) itemView.findViewById(R.id.icon);
                deleteButton = (ImageView) itemView.findViewById(R.id.delete);

                container.setClickable(true);
                container.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The position is read at tap time rather than captured at bind time, so
                        // it stays correct after earlier rows have been removed.
                        int position = getAdapterPosition();
                        // NO_POSITION: the holder is being removed or its
                        // position is not yet computed, so the tap is ignored.
                        if (position != RecyclerView.NO_POSITION) {
                            History h = items.get(position);
                            ((WebActivity) getActivity()).loadUrl(h.url);
                            ((WebActivity) getActivity()).showBrowser();
                        }
                    }
                });

                deleteButton.setClickable(true);
                deleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {

                            // Deletes the provider row whose _id is held in History.count, then
                            // drops the same object from the list and animates its removal.
                            History history = items.get(position);
                            if (getActivity()
                                    .getContentResolver()
                                    .delete(HistoryProvider.HISTORY_CONTENT_URI,
                                            "_id=?",
                                            new String[]{""
                                                    + history.getCount()}) > -1) {

                                // The index is looked up again from the object rather than reusing
                                // position.
                                int index = items.indexOf(history);
                                items.remove(history);
                                notifyItemRemoved(index);
                            }
                        }
                    }
                });

            }
        }
    }
}
