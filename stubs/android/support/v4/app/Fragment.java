// Small working replacement for the Android support library's Fragment, written for this project's callers:
// a framework android.app.Fragment (its host activity drives the lifecycle) whose getLoaderManager()
// returns this project's support LoaderManager.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
    private LoaderManager loaderManager;

    @Override
    public LoaderManager getLoaderManager() {
        if (loaderManager == null) {
            loaderManager = new LoaderManager();
        }
        return loaderManager;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loaderManager != null) {
            loaderManager.reset();
        }
    }
}
