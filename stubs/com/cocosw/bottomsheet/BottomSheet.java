// Small working replacement for the cocosw BottomSheet library, written for this project's callers:
// a dialog listing the items of a menu resource; a tap passes the item's id to the listener.
package com.cocosw.bottomsheet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.PopupMenu;

public class BottomSheet {

    public static class Builder {
        private final Activity activity;
        private CharSequence title;
        private int menuRes;
        private DialogInterface.OnClickListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** Title. */
        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        /** Menu resource whose items are listed. */
        public Builder sheet(int menuRes) {
            this.menuRes = menuRes;
            return this;
        }

        /** Listener called with the tapped item's id. */
        public Builder listener(DialogInterface.OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        /** Shows the sheet. */
        public AlertDialog show() {
            final Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
            activity.getMenuInflater().inflate(menuRes, menu);
            CharSequence[] titles = new CharSequence[menu.size()];
            for (int i = 0; i < titles.length; i++)
                titles[i] = menu.getItem(i).getTitle();
            return new AlertDialog.Builder(activity).setTitle(title).setItems(titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onClick(dialog, menu.getItem(which).getItemId());
                }
            }).show();
        }
    }
}
