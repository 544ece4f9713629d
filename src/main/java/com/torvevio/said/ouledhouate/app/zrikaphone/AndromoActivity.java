package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of every screen: sets the content view that the subclass names and, when the toolbar is
 * enabled, makes R.id.toolbar the action bar, with Up shown when the parent can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    protected boolean useSharedElements = Build.VERSION.SDK_INT >= 21;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean shareActionEnabled) {
        return super.onCreateOptionsMenu(menu);
    }

    // Called by the ad service once the screen has settled; no ad service runs in this app.
    public void onDelayedAdLoad() {
    }

    // Called with the colours picked from an app-bar image; no screen of this app has one.
    protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
    }

    public static class ParentChecker {

        public boolean check(Activity activity, String style) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }
}
