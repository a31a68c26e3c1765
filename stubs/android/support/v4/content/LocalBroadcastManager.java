// Small working replacement for the Android support library's LocalBroadcastManager, written for this
// project's callers: delivers a sent intent, on the main looper, to each receiver whose filter matches.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;

/**
 * Queues onReceive for each receiver whose filter matches, then runs it on the main looper. Unlike
 * the library, sendBroadcast returns nothing, and a call with another application context replaces
 * the single instance.
 */
public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<Pair<BroadcastReceiver, IntentFilter>> receivers = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // One instance per application context.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(new Pair<>(receiver, filter));
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i).first == receiver) {
                receivers.remove(i);
            }
        }
    }

    public synchronized void sendBroadcast(final Intent intent) {
        for (final Pair<BroadcastReceiver, IntentFilter> entry : receivers) {
            if (entry.second.match(context.getContentResolver(), intent, true, "LocalBroadcastManager") >= 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        entry.first.onReceive(context, intent);
                    }
                });
            }
        }
    }
}
