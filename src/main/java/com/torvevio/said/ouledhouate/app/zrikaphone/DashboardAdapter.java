/*
 * Makes one tile per class name that the listener returns, so that array alone sets the item
 * count. The titles and image ids are read once, in the constructor, from two resource arrays
 * indexed the same way. Each holder gets the click listener, and each bind goes through the
 * listener's ItemBindingUtils.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.torvevio.said.ouledhouate.app.zrikaphone.databinding.DashboardItemBinding;

/**
 * One tile for each class name the dashboard lists, with the title and image of the same index.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private final DashboardListener dashboardListener;
    private final ItemClickListener clickListener;
    private final String aspectRatio;
    private final String[] classNames;
    private final String[] titles;
    private final int[] imageIds;

    /**
     * One object must implement both interfaces. It fills both fields and supplies the class
     * names.
     */
    public <T extends DashboardListener & ItemClickListener> DashboardAdapter(Context context, T listener, String aspectRatio) {
        this.dashboardListener = listener;
        this.clickListener = listener;
        this.aspectRatio = aspectRatio;
        this.classNames = listener.getClassNamesArray(context);
        this.titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // The TypedArray is copied into plain ids and recycled at once, as TypedArray requires. An
        // entry that is not a resource becomes 0.
        TypedArray images = context.getResources().obtainTypedArray(R.array.activity_000_images);
        this.imageIds = new int[images.length()];
        for (int i = 0; i < imageIds.length; i++) {
            imageIds[i] = images.getResourceId(i, 0);
        }
        images.recycle();
        // Stable ids are simply positions (see getItemId), which is consistent only while the list
        // never changes order.
        setHasStableIds(true);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DashboardItemBinding binding = DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        ((ConstraintLayout.LayoutParams) binding.itemImage.getLayoutParams()).dimensionRatio = aspectRatio;
        return new ItemViewHolder(binding, clickListener);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The binder is fetched on each bind, so the listener decides which implementation fills
        // the tiles.
        ItemBindingUtils utils = dashboardListener.getItemBindingUtils();
        // The titles and images arrays need at least as many entries as classNames, or this index
        // throws ArrayIndexOutOfBoundsException.
        utils.setTitle(holder.binding, titles[position]);
        utils.setImage(holder.binding, imageIds[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }
}
