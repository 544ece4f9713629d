/*
 * Builds the dashboard grid once the base class has set the content view and toolbar. It finds
 * R.id.recycler, picks a column count from the subclass's settings and the current orientation,
 * and attaches the subclass's adapter. Of the abstract settings, only the columns, the minimum
 * spans and the two orientation maximums shape the grid in this method.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A screen of tiles: a grid whose span count the subclass sets, filled by its adapter.
 */
public abstract class DashboardActivity extends AndromoActivity {

    protected abstract DashboardAdapter createAdapter();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isShareActionEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must run first: the base onCreate calls setContentView(), and before that
        // findViewById finds no recycler.
        super.onCreate(savedInstanceState);
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The orientation is read at creation, so a rotation that recreates the activity picks the
        // other maximum.
        int maxSpans = landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // Columns are raised to the minimum and then capped by the maximum, so the maximum wins a
        // conflict: columns 2, min 3, max 4 give 3; columns 5 give 4; min 3 with max 2 gives 2.
        // GridLayoutManager rejects a count below 1.
        int spans = Math.min(Math.max(getLayoutColumns(), getLayoutMinSpans()), maxSpans);
        recycler.setLayoutManager(new GridLayoutManager(this, spans));
        recycler.setAdapter(createAdapter());
    }
}
