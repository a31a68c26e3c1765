// Small working replacement for the kobakei RateThisApp library, written for this project's
// callers: counts launches and, after enough of them, asks once for a rating.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches in private preferences; from the fifth launch on, the dialog shows until Rate or
 * No marks it answered, while Later resets the count to zero. Unlike the library, days since
 * install are ignored.
 */
public class RateThisApp {
    private static final int LAUNCHES = 5;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("rate_this_app", Context.MODE_PRIVATE);
    }

    /** Records a launch. */
    public static void onStart(Context ctx) {
        SharedPreferences p = prefs(ctx);
        p.edit().putInt("launches", p.getInt("launches", 0) + 1).apply();
    }

    /** Shows the rate dialog once enough launches are recorded and it has not been answered. */
    public static void showRateDialogIfNeeded(final Context ctx, int themeId) {
        final SharedPreferences p = prefs(ctx);
        if (p.getBoolean("answered", false) || p.getInt("launches", 0) < LAUNCHES)
            return;
        new AlertDialog.Builder(ctx, themeId)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        p.edit().putBoolean("answered", true).apply();
                        ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + ctx.getPackageName())));
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        p.edit().putInt("launches", 0).apply();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        p.edit().putBoolean("answered", true).apply();
                    }
                })
                .show();
    }
}
