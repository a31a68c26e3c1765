// Small working replacement for the Android support library's LoaderManager, written for this project's
// callers: restartLoader creates the loader through the callbacks, runs it and hands the result to
// onLoadFinished on the main looper (a null loader, as the support library of its day allowed, runs
// nothing); a loader restarted under the same id is reset, and onLoaderReset is
// called for each loader (which is then reset) when the fragment is destroyed.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.SparseArray;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class LoaderManager extends android.app.LoaderManager {
    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private final SparseArray<Loader<?>> loaders = new SparseArray<>();
    private final SparseArray<LoaderCallbacks<?>> callbacks = new SparseArray<>();

    public <D> Loader<D> restartLoader(final int id, Bundle args, final LoaderCallbacks<D> loaderCallbacks) {
        final Loader<D> loader = loaderCallbacks.onCreateLoader(id, args);
        if (loader == null) {
            return null;
        }
        if (loaders.get(id) != null) {
            loaders.get(id).reset();
        }
        loaders.put(id, loader);
        callbacks.put(id, loaderCallbacks);
        loader.registerListener(id, new Loader.OnLoadCompleteListener<D>() {
            @Override
            public void onLoadComplete(Loader<D> completed, D data) {
                loaderCallbacks.onLoadFinished(completed, data);
            }
        });
        loader.forceLoad();
        return loader;
    }

    @SuppressWarnings("unchecked")
    void reset() {
        // Calls onLoaderReset for every loader; the support LoaderManager calls it only for
        // loaders that have delivered data.
        for (int i = 0; i < loaders.size(); i++) {
            ((LoaderCallbacks<Object>) callbacks.valueAt(i)).onLoaderReset((Loader<Object>) loaders.valueAt(i));
            loaders.valueAt(i).reset();
        }
        loaders.clear();
        callbacks.clear();
    }

    // The framework LoaderManager's own methods; this project calls only the support forms above.
    @Override
    public <D> android.content.Loader<D> initLoader(int id, Bundle args, android.app.LoaderManager.LoaderCallbacks<D> c) {
        // The framework LoaderManager implements these, but this stub throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public <D> android.content.Loader<D> restartLoader(int id, Bundle args, android.app.LoaderManager.LoaderCallbacks<D> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void destroyLoader(int id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <D> android.content.Loader<D> getLoader(int id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }
}
