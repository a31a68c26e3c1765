// Small working replacement for the Android support library's ActionBarDrawerToggle, written for this
// project's callers: shows the platform's list icon as the toolbar's navigation button, described by the
// open or close string as the drawer's state changes.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Toolbar;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Toolbar toolbar;
    private final int openDescription;
    private final int closeDescription;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.toolbar = toolbar;
        this.openDescription = openDrawerContentDescRes;
        this.closeDescription = closeDrawerContentDescRes;
    }

    public void syncState() {
        // Sets no click listener, whereas the support toggle opens and closes the drawer on a tap.
        if (toolbar != null) {
            toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size);
            toolbar.setNavigationContentDescription(openDescription);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        if (toolbar != null) {
            toolbar.setNavigationContentDescription(closeDescription);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        if (toolbar != null) {
            toolbar.setNavigationContentDescription(openDescription);
        }
    }
}
