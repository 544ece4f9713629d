/*
 * Holds typed references to the views of one dashboard_item. The item_image and item_title lookups
 * run once, in the constructor, so callers can use the fields directly. The layout has no
 * variables or observed fields, so every binding hook is empty or returns false.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvevio.said.ouledhouate.app.zrikaphone.AspectRatioImageView;
import com.torvevio.said.ouledhouate.app.zrikaphone.R;

/**
 * Binding of layout dashboard_item, in the form the data-binding compiler gives; written by hand,
 * as no such compiler runs in this build. The layout has no variables.
 */
public class DashboardItemBinding extends ViewDataBinding {

    public final ConstraintLayout itemRoot;
    public final AspectRatioImageView itemImage;
    public final TextView itemTitle;

    public DashboardItemBinding(View root) {
        // No binding component and zero local fields, matching a layout with no observable fields.
        super(null, root, 0);
        // The layout's root view must be a ConstraintLayout, or this cast throws.
        this.itemRoot = (ConstraintLayout) root;
        this.itemImage = (AspectRatioImageView) root.findViewById(R.id.item_image);
        this.itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return new DashboardItemBinding(inflater.inflate(R.layout.dashboard_item, root, attachToRoot));
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // There are no observed fields, so no change ever requests a rebind.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Returns false for every id, the answer for a variable the layout does not declare.
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        // executeBindings is empty, so the rebind this schedules changes nothing in the views.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
